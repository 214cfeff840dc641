package oracle.mobile.cloud.internal.rest;

import java.util.ArrayList;
import java.util.List;

import oracle.mobile.cloud.internal.auth.Identity;

/**
 * <p>
 * Gathers GET requests, up to a fixed batch size, and sends them together through the
 * <code>RestWorker</code>; each answer goes to the callback its request was added with.
 *
 */
public final class BatchHelper {

    private static final int BATCH_SIZE = 10;

    private List requests = new ArrayList();

    /**
     * Every request of the batch carries its own credentials, so the identity is not kept.
     */
    public static BatchHelper createBatchHelper(Identity identity) {
        return new BatchHelper();
    }

    public boolean isBatchFull() {
        return requests.size() >= BATCH_SIZE;
    }

    /**
     * @return false when the request was not added: the batch is full or it is not a GET
     */
    public boolean addRequest(Request request, RestClientCallback callback) {
        if (isBatchFull() || request.getMethod() != 1) {
            return false;
        }
        request.setCallback(callback);
        requests.add(request);
        return true;
    }

    public void sendBatchRequest() throws Exception {
        for (int i = 0; i < requests.size(); i++) {
            RestWorker.getWorker().execute((Request) requests.get(i));
        }
        requests.clear();
    }
}
