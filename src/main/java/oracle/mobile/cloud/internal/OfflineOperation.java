package oracle.mobile.cloud.internal;

/*
 * A class that contains the offline operation that failed and its associated policy
 */
public final class OfflineOperation {

    /**
     * POST operation to save for offline handling.
     */
    public final static int OFFLINE_POST = 1;

    /**
     * PUT operation to save for offline handling.
     */
    public final static int OFFLINE_PUT = 2;


    /**
     * DELETE operation to save for offline handling.
     */
    public final static int OFFLINE_DELETE = 3;

    /**
     * Set only by the constructor; the class has no setters, so an instance keeps these values for
     * its lifetime.
     */
    private ResourceObject targetObject;
    private long operationId;
    private int operation;
    private SyncPolicy syncPolicy;


    /**
     * Creates an offline operation.
     * @param targetObject The request's target object.
     * @param operationId The operation ID.
     * @param operation The operation to do.
     * @param syncPolicy The synchronization policy used to save this request for
     * offline handling.
     */
    public OfflineOperation(ResourceObject targetObject, long operationId, int operation, SyncPolicy syncPolicy) {
        this.targetObject = targetObject;
        this.operationId = operationId;
        // Stored as given, without checking it against OFFLINE_POST, OFFLINE_PUT or
        // OFFLINE_DELETE; getOperation returns the same int.
        this.operation = operation;
        this.syncPolicy = syncPolicy;
    }

    /**
     * Gets the target application resource object used by this request.
     * @return The target application resource object.
     */
    public ResourceObject getTargetObject() {
        return targetObject;
    }

    /**
     * Gets the operation ID for this offline operation.
     * @return The operation ID.
     */
    public long getOperationId() {
        return operationId;
    }

    /**
     * Gets the operation for this offline operation.
     * @return The operation which could be either OFFLINE_POST, OFFLINE_PUT or OFFLINE_DELETE.
     */
    public int getOperation() {
        return operation;
    }

    /**
     * Gets the synchronization policy used to save this operation for offline handling.
     * @return The synchronization policy used to save this operation for offline handling.
     */
    public SyncPolicy getPolicy() {
        // Same instance that was passed to the constructor.
        return syncPolicy;
    }
}
