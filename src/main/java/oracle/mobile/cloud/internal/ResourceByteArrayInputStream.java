package oracle.mobile.cloud.internal;

import java.io.ByteArrayInputStream;

/**
 * ByteArrayInputStream that exposes its internal byte buffer, so callers that
 * recognize this type can read the bytes without copying them.
 */
public class ResourceByteArrayInputStream extends ByteArrayInputStream {
    public ResourceByteArrayInputStream(byte[] buffer) {
        super(buffer);
    }

    /**
     *
     * @return The internal byte array buffer, without cloning.
     */
    public byte[] getBuffer() {
        // Returns the constructor's array itself, so changes through either reference show in
        // both; read position is ignored.
        return buf;
    }
}
