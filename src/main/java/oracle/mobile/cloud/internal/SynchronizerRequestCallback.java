/*
 * Base callback for synchronizer requests. Every method has an empty default, so subclasses
 * override only the events they need.
 */
package oracle.mobile.cloud.internal;

import java.io.OutputStream;

public abstract class SynchronizerRequestCallback {
    
    public void onSuccess( SyncResource resource, int statusCode )
    {
    }
    
    public void onSuccess( String stringResponse, int statusCode )
    {
    }
    
    public void onError( SyncError error )
    {
    }

    public void onFileDownloadProgressUpdate(long bytesReceived, long totalBytesExpectedToReceive) {}

    /**
     * The default writes no body and closes the stream. An override writes the request body into
     * the stream it is given.
     */
    public void onPopulateBodyStream( OutputStream stream ) throws Exception {
        stream.close();
    }
}
