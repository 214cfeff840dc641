/*
 * Defines the operations a synchronizer offers. These cover setup and credentials, typed and raw
 * fetches and updates governed by a SyncPolicy, offline queue inspection, cache eviction and
 * statistics, and observer registration. Request methods return void and report their outcome
 * through a SynchronizerRequestCallback.
 */
package oracle.mobile.cloud.internal;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.maf.ResourceObserver;

/**
 * The Synchronizer interface provides synchronization support for resources.
 */
public interface Synchronizer {
    public void initialize(SynchronizerSettings settings);
    
    /**
     * Takes an eTag together with the user name and password.
     */
    public void setCredentials(String username, String password, String eTag);

    public void clearCredentials();
    
    public void clearCacheForUser(String username);

    /**
     * The JSON variants return generic JSON resources. The variants that take Class arguments name
     * the resource types to produce.
     */
    public void getJsonObject(String uri, SyncPolicy policy, SynchronizerRequestCallback callback);
    public void getObject(Class resourceObjectClass, String uri, SyncPolicy policy, SynchronizerRequestCallback callback);
    public void getCollectionOfJsonObjects(String uri, SyncPolicy policy, SynchronizerRequestCallback callback);
    public void getCollectionOfObjects(Class resourceCollectionClass, String uri, SyncPolicy policy, SynchronizerRequestCallback callback);
    public void getCollectionOfObjects(Class resourceCollectionClass, Class resourceObjectClass, String uri, SyncPolicy policy, SynchronizerRequestCallback callback);
    public void getFile(String uri, SyncPolicy policy, SynchronizerRequestCallback callback);
    public void postObject(ResourceObject resourceObject, String uri, SyncPolicy policy, SynchronizerRequestCallback callback);
    public void putObject(ResourceObject resourceObject, SyncPolicy policy, SynchronizerRequestCallback callback);
    public void deleteObject(ResourceObject resourceObject, SyncPolicy policy, SynchronizerRequestCallback callback);

    public void getResource(String uri, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);
    /**
     * The isFileRequest flag lets the same raw GET be treated as a file download.
     */
    public void getResource(String uri, Map headers, SyncPolicy policy, boolean isFileRequest, SynchronizerRequestCallback callback);
    public void putResource(String uri, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);
    public void postResource(String uri, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);
    public void patchResource(String uri, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);
    public void deleteResource(String uri, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback);

    public boolean isOffline();
    /**
     * Offline operations that are queued can be listed here and cancelled one at a time with
     * cancelOfflineOperation.
     */
    public List queuedOfflineOperations();
    public void cancelOfflineOperation(OfflineOperation op);

    public void evictObject(ResourceObject resourceObject) throws Exception;
    public void evictCollection(ResourceCollection resourceCollection);
    public void evictFile(ResourceFile resourceFile);
    public void evictResource(String uri);

    public void purge();
    
    public void evictAllExpiredResources();
    
    /**
     * These counters match the methods of SynchronizerTest.
     */
    public int getCacheHitCount();
    public int getCacheMissCount();

    public void registerResourceObserver(ResourceObserver observer);
    public void unregisterResourceObserver(ResourceObserver observer);
  
    /**
     * Store observers are registered separately from resource observers.
     */
    public void registerStoreObserver(SyncStoreObserver observer);
    public void unregisterStoreObserver(SyncStoreObserver observer);
    
    public Date getLastSyncTime(String uri);
    
    public SyncPolicy getSyncPolicyForUrl(URL url);
    
    public SynchronizerSettings getSettings();
}
