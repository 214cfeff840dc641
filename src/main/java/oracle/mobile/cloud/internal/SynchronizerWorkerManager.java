package oracle.mobile.cloud.internal;

import java.util.HashMap;
import java.util.Map;

import oracle.mobile.cloud.internal.concrete.Platform;

/**
 * Hands out SynchronizerWorker instances, one per MBE when in MCS mode and a single
 * shared instance otherwise.
 */
public class SynchronizerWorkerManager {
    private static SynchronizerWorkerManager manager = null;
    private SynchronizerWorker nonMCSSynchronizer = null;
    private Map synchronizerMap = new HashMap();
    
    /**
     * Creates the single manager lazily on first call, under the class lock so two first calls
     * share one manager.
     */
    public static synchronized SynchronizerWorkerManager getManager() {
        if (manager == null) {
            manager  = new SynchronizerWorkerManager();
        }
        return manager;
    }
    
    private SynchronizerWorkerManager(){
    }
    
    /**
     * Outside MCS mode every caller shares one worker. In MCS mode there is one worker per MBE
     * name, created on first request. Synchronized so two threads cannot create two workers for
     * the same key.
     */
    public synchronized SynchronizerWorker getSynchronizerWorker(){
        if (!Platform.getInstance().isInMCSMode()){
            if (nonMCSSynchronizer == null){
                nonMCSSynchronizer = new SynchronizerWorker();
            }
            return nonMCSSynchronizer;
        }
        String mbeName = Platform.getInstance().getMBEName();
        if (!synchronizerMap.containsKey(mbeName)){
            synchronizerMap.put(mbeName, new SynchronizerWorker());
        }
        return (SynchronizerWorker)synchronizerMap.get(mbeName);
    }
}
