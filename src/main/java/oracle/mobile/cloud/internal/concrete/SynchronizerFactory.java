package oracle.mobile.cloud.internal.concrete;

import oracle.mobile.cloud.internal.Scheduler;
import oracle.mobile.cloud.internal.Synchronizer;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;

/**
 * SynchronizerFactory is where you can create a synchronizer instance for first time or use
 * the existing one if it is available.
 */
public final class SynchronizerFactory {
    private static String TAG = SynchronizerFactory.class.getName().substring(Scheduler.class.getPackage().getName().length() + 1);

    /**
     * Creates or use the existing synchronizer instance
     * @return synchronizer
     */
    public static synchronized Synchronizer getSynchronizer() {
        // Every caller gets the worker currently held by SynchronizerWorkerManager. The
        // synchronized modifier only orders calls to this method.
        return SynchronizerWorkerManager.getManager().getSynchronizerWorker();
    }
}
