package oracle.mobile.cloud.internal.rest;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * <p>
 * One HTTP request as the <code>RestClient</code> sends it.
 *
 */
public final class Request {

    /**
     * Body length of a body whose size is not known before it is sent.
     */
    public static final int UnknownBodyLength = -1;

    private int method;
    private URI requestUri;
    private RestClientCallback callback;
    private Map headers;
    private InputStream body;
    private boolean fileTarget;
    private String fileStoragePath;
    private boolean noCache;
    private long maxFileSizeToCache;

    /**
     * @param method the rest method code: 1 GET, 2 POST, 3 PUT, 4 DELETE, 5 PATCH
     * @param requestUri the full URI of the resource
     * @param headers the request headers
     * @param body the body to send, or null to let the callback write it
     * @param fileTarget whether a successful answer is saved in a file
     */
    public Request(int method, URI requestUri, RestClientCallback callback, Map headers, InputStream body,
                   boolean fileTarget, boolean noCache, long maxFileSizeToCache) {
        this.method = method;
        this.requestUri = requestUri;
        this.callback = callback;
        this.headers = headers;
        this.body = body;
        this.fileTarget = fileTarget;
        this.noCache = noCache;
        this.maxFileSizeToCache = maxFileSizeToCache;
    }

    public int getMethod() {
        return method;
    }

    public URI getRequestUri() {
        return requestUri;
    }

    public RestClientCallback getCallback() {
        return callback;
    }

    void setCallback(RestClientCallback callback) {
        this.callback = callback;
    }

    public Map getHeaders() {
        return headers;
    }

    public InputStream getBody() {
        return body;
    }

    /**
     * Bodies are streamed, so their length is not known ahead.
     */
    public int getBodyLength() {
        return UnknownBodyLength;
    }

    public boolean isFileTarget() {
        return fileTarget;
    }

    /**
     * Where a file answer is saved; known once the answer's headers have arrived.
     */
    public String getFileStoragePath() {
        return fileStoragePath;
    }

    public void setFileStoragePath(String fileStoragePath) {
        this.fileStoragePath = fileStoragePath;
    }

    public boolean getNoCache() {
        return noCache;
    }

    public long getMaxFileSizeToCache() {
        return maxFileSizeToCache;
    }
}
