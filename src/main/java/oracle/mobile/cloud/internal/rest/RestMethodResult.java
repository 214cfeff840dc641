/*
 * Holds the outcome of one REST operation: a status code together with a synced resource, an error
 * message, an exception or a raw response string. Each public constructor fills a different subset
 * of these through one of the two private constructors. Setters let callers change the status,
 * exception, message, resource and the new-local-entry flag after construction.
 */
package oracle.mobile.cloud.internal.rest;

import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.utils.Constants;

public final class RestMethodResult {

    private String mErrorMessage;
    private int mStatusCode;
    private Exception mException;
    private SyncResource mResource;
    private String mResponseString;
    /**
     * False unless setNewLocalEntry is called; no constructor sets it.
     */
    private boolean newLocalEntry;
    
    public RestMethodResult(int statusCode, SyncResource resource) {
        this(statusCode, null, null, resource);
    }
    
    /**
     * Only the status and the response string are set here; the message, exception and resource
     * stay null until they are set through the setters.
     */
    public RestMethodResult(String responseString, int statusCode) {
        this(statusCode, null, null, null, responseString);
    }

    public RestMethodResult(int statusCode, String errorMessage) {
        this(statusCode, null, errorMessage, null);
    }

    /**
     * Marks the result as failed with Constants.REQUEST_FAILED, the same status Response uses for
     * failed requests, and takes the exception's toString as the error message.
     */
    public RestMethodResult(Exception ex) {
        this(Constants.REQUEST_FAILED, ex, ex.toString(), null);
    }

    private RestMethodResult(int statusCode, Exception ex, String errorMessage, SyncResource resource) {
        mStatusCode = statusCode;
        mException = ex;
        mErrorMessage = errorMessage;
        mResource = resource;
    }

    private RestMethodResult(int statusCode, Exception ex, String errorMessage, SyncResource resource, String responseString) {
        mStatusCode = statusCode;
        mException = null;
        mErrorMessage = null;
        mResource = null;
        mResponseString = responseString;
    }
       
    public String getErrorMessage() {
        return mErrorMessage;
    }
    
    public void setErrorMessage(String message) {
        mErrorMessage = message;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
    
    public void setStatusCode(int statusCode)
    {
    	mStatusCode = statusCode;
    }
    
    public Exception getException() {
        return mException;
    }
    
    public String getResponseString() {
        return mResponseString;
    }
    
    public void setException(Exception exception) {
        mException = exception;
    }
    
    public SyncResource getResource() {
        return mResource;
    }
    
    public void setNewLocalEntry(boolean newLocalEntry) { this.newLocalEntry = newLocalEntry; }
    
    public boolean isNewLocalEntry() { return newLocalEntry; }

    public void setResource(SyncResource resource) {this.mResource = resource; }
}
