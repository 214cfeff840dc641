package oracle.mobile.cloud.internal.rest;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import oracle.mobile.cloud.internal.utils.Constants;

/**
 * <p>
 * A class representing response from a rest call. It may contain the String representing the data or the actual byte[] representing the data.
 *
 */
public final class Response {

    /**
     * getResponseString always decodes the body with this charset, whatever charset the response
     * headers declare.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    private Map mHeaders;
    private byte[] mBody;
    private int mStatus;
    private String uri;
    private String mSavedFilePath;
    private InputStream mBodyStream;
    private Exception mException;
    /**
     * <p>
     * Create a response.
     *
     * @param status status of the call
     * @param headers returned headers
     * @param body returned body
     */
    public Response(String uri, int status, Map headers, byte[] body) {
        this.uri = uri;
        mStatus = status;
        mHeaders = headers;
        mBody = body;
        // Every constructor sets a non-null path, so callers can test its content without a null
        // check.
        mSavedFilePath = "";

    }

    /**
     * <p>
     * Create a response.
     *
     * @param status status of the call
     * @param headers returned headers
     * @param savedFilePath path of the file where the data is saved for large object data responses
     */
    public Response(String uri, int status, Map headers, String savedFilePath) {
        this.uri = uri;
        mStatus = status;
        mHeaders = headers;
        // File-backed responses carry an empty body instead of null, so getResponseString and
        // getResponseData still work on them.
        mBody = new byte[0];
        mSavedFilePath = savedFilePath;
        mException = null;


    }

    public Response(String uri, int status, Map headers, InputStream bodyStream) {
        this.uri = uri;
        mStatus = status;
        mHeaders = headers;
        mBody = new byte[0];
        mSavedFilePath = "";
        mBodyStream = bodyStream;
    }

    /**
     * Error response. Status -1 marks a call that failed before or while reading; headers are an
     * empty map, not null.
     */
    public Response(String uri, Exception exp) {
        this.uri = uri;
        mException = exp;
        mStatus = Constants.REQUEST_FAILED;
        mHeaders = new HashMap();
        mBody = new byte[0];
        mSavedFilePath = "";
    }

    public String getRequestUri(){
        return uri;
    }

    public Exception getException() {
        return mException;
    }
    /**
     * <p>
     * Get the status code of the call
     *
     * @return status code
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * <p>
     * Get the http headers in the response
     *
     * @return headers
     */
    public Map getHeaders() {
        return mHeaders;
    }

    /**
     * <p>
     * Get response in the form of a String
     *
     * @return String response
     * @throws UnsupportedEncodingException
     */
    public String getResponseString() throws UnsupportedEncodingException {
        return (new String(mBody,DEFAULT_ENCODING));
    }

    /**
     * <p>
     * Get binary response
     *
     * @return Byte response
     */
    public byte[] getResponseData() {
        return (mBody);
    }

    public String getSavedFilePath()
    {
        return mSavedFilePath;
    }

    public InputStream getBodyStream()
    {
        return mBodyStream;
    }
}
