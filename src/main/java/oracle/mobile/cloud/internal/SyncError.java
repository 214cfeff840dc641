package oracle.mobile.cloud.internal;

/**
 * Describes a failed request: a message, the HTTP status code (-1 when no answer came) and the
 * exception behind it, if any.
 */
public class SyncError
{
    private String message;
    private int statusCode;
    private Exception exception;

    public SyncError(String message, int statusCode, Exception exception)
    {
        this.message = message;
        this.statusCode = statusCode;
        this.exception = exception;
    }

    public String getMessage()
    {
        return message;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public Exception getException()
    {
        return exception;
    }
}
