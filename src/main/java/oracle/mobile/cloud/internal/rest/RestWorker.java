package oracle.mobile.cloud.internal.rest;

import oracle.mobile.cloud.internal.Scheduler;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;

/**
 * <p>
 * A workehandling decoupling between local modification to the database and sending them remotely. This is an internal class.
 */
public class RestWorker {

    private final String TAG = RestWorker.class.getName().substring(RestWorker.class.getPackage().getName().length() + 1);
        
    private static RestWorker mRestWorker;

    /**
     * Lazy singleton. stop() clears it, so the next call builds a new worker with a new scheduler.
     */
    public static synchronized RestWorker getWorker() {
        if(mRestWorker==null) {
            mRestWorker = new RestWorker();
        }
        return mRestWorker;
    }

    private Scheduler scheduler;

    // Flag to force the worker into offline mode.

    private boolean isOffline = false;

    /**
     * <p>
     * Returns the flag for online/offline
     *
     * @return boolean flag, default is false.
     */
    public boolean getIsOffline() {
        // Device offline state overrides the flag. The flag can only force offline, never force
        // online.
        if(Platform.getInstance().isDeviceOffline()){
            Logger.debug("RestWorker","Network Offline!");
            return true;
        }
        return isOffline;
    }

    /**
     * <p>
     * Sets the flag for online/offline
     *
     * @param flag false means network online and okay to access the network. Default is set to false.
     */
    public void setIsOffline(boolean flag) {
        isOffline = flag;

    }

    /*
     * Stops the worker thread. 
     * @param wait - whether wait for the scheduled task to complete.
    */
    public void stop(boolean wait){
        if(scheduler!=null){
            scheduler.stop(wait);
            scheduler = null;
        }
        scheduler = null;
        // Cleared even when no scheduler was running, so getWorker always recreates the worker
        // after a stop. Under the class lock, as getWorker reads it; a newer worker stays.
        synchronized (RestWorker.class) {
            if (mRestWorker == this) {
                mRestWorker = null;
            }
        }
    }
    
    private RestWorker(){
        scheduler = new Scheduler("REST Thread", 2);
    }
    
    /**
     * <p>
     * Queue a network request
     * 
     * @param request the request to be made
     * @throws Exception
     */
    public void execute(final Request request) throws Exception {
        // simulate if device is offline
        if (getIsOffline()) {
            // Offline requests never touch the network. The callback completes on the caller's
            // thread, and exceptions it throws reach the caller.
            RestClientCallback callback = request.getCallback();
            Response response = new Response(request.getRequestUri().toString(),new SyncException("Network is offline!"));
            if(callback!=null) {
                callback.onComplete(response);
            }
            return;
        }
        // A worker kept after its stop hands the request to the current one.
        if (scheduler == null) {
            getWorker().execute(request);
            return;
        }

        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // A new client per request, because RestClient keeps per-request state that is
                // never reset.
                RestClient client = new RestClient();
                Response resp = client.execute(request);

                RestClientCallback callback = request.getCallback();
                if(callback!=null){
                    // Callback exceptions are logged, not propagated, so the scheduler thread
                    // keeps serving other requests.
                    try{
                        callback.onComplete(resp);
                    }
                    catch(Exception e){
                        if (Logger.isLoaggable(Logger.ERROR)) {
                            Logger.error(TAG,"Exception invoking RestClientCallback",e);
                        }
                    }
                }
            }
        });
    }
}
