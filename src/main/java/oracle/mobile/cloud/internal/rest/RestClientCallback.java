package oracle.mobile.cloud.internal.rest;

import java.io.OutputStream;
import java.util.Map;

/**
 * <p>
 * A callback used by the <code>RestClient</code> to notify of events, some of which are meant to descen data to the client code.
 *
 */
public abstract class RestClientCallback{

    /**
     * <p>
     * Invoked when the request is complete and a response is ready
     *
     * @param response the returned response
     * @throws Exception
     */
    public abstract void onComplete(Response response) throws Exception;

    /**
     * <p>
     * Invoked when the http headers are received from the HTTP worker
     *
     * @param responseCode the returned status code
     * @param responseHeaders the returned headers
     * @throws Exception
     */
    public void onHeadersDownloaded(int responseCode, Map responseHeaders) throws Exception
    {
        
    }

    /**
     * <p>
     * Invoked periodically as the binary stream is downloaded from the HTTP worker
     *
     * @param bytesReceived the number of bytes which have been received so far
     * @param totalExpectedBytes the total number of bytes which will be received
     * @throws Exception
     */
    public void onFileDownloadProgressUpdate(long bytesReceived, long totalExpectedBytes) throws Exception
    {

    }

    /**
     * <p>
     * Invoked to let the caller write the request body. The stream must be closed when the body is written.
     *
     * @param stream the stream to write the request body to
     * @throws Exception
     */
    public void onPopulateBodyStream(OutputStream stream) throws Exception
    {
        // The default closes the stream at once, so the request goes out with an empty body. An
        // override must close the stream too, or RestClient waits forever in waitForClose.
        stream.close();
    }
}
