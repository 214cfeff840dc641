/*
 * Represents a file-like sync resource whose content comes from an open stream or a file path.
 * Both constructors set the inherited uri, eTag and last sync time through the SyncResource
 * setters, so they throw if the object is read-only. getDataStream checks the stream first, then
 * the path, and decrypts the file when encryption is enabled.
 */
package oracle.mobile.cloud.internal;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import oracle.mobile.cloud.internal.storage.StorageResourceHelper;

public final class ResourceFile extends SyncResource
{
    private String contentType;
    private String filePath = null;
    /**
     * When set, this stream takes priority over filePath in getDataStream. It is returned as the
     * same object on every call, not reopened.
     */
    private InputStream stream = null;
    
    public ResourceFile() {
    }
    
    public ResourceFile( String uri, String contentType, InputStream stream,
                         String eTag, Date lastSyncTime )
    {
        setUri( uri );
        this.contentType = contentType;
        this.stream = stream;
        setETag( eTag );
        setLastSyncTime( lastSyncTime );
    }
    
    public ResourceFile( String uri, String contentType, String filePath,
                         String eTag, Date lastSyncTime )
    {
        setUri( uri );
        this.contentType = contentType;
        this.filePath = filePath;
        setETag( eTag );
        setLastSyncTime( lastSyncTime );      
    }
    
    public String getContentType() {
        return contentType;
    }
    
    public void setContentType( String contentType )
    {
        this.contentType = contentType;
    }
    
    public String getFilePath() {
        return filePath;
    }
    
    public void setFilePath( String filePath )
    {
        this.filePath = filePath;
    }
    
    public InputStream getDataStream() throws Exception
    {
        try {
            if( stream != null )
                return stream;
            
            // With neither a stream nor a path, the result is null rather than an exception.
            if( filePath == null )
                return null;

            // decryptFile returns decrypted bytes only when encryption is enabled and the file is
            // readable. Otherwise the plain file is opened directly.
            byte[] data = SyncFileEncryption.decryptFile(filePath);
            if( data != null )
                return new ByteArrayInputStream(data);
            else
                return new FileInputStream(filePath);
        } catch( IOException e ) {
            // Only IOException is wrapped in SyncException. Other exceptions, such as cipher
            // failures from decryptFile, propagate as they are.
            throw new SyncException( e );
        }
    }
    
    public ResourceFile cloneForWrite() throws Exception {
        return StorageResourceHelper.cloneResourceFileForWrite(this);
    }
}
