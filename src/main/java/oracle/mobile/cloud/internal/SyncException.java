package oracle.mobile.cloud.internal;

/**
 * Unchecked exception for failures inside the synchronizer.
 */
public class SyncException extends RuntimeException
{
    public SyncException(String message)
    {
        super(message);
    }

    public SyncException(Throwable cause)
    {
        super(cause);
    }
}
