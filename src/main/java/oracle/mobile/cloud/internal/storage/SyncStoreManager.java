/*
 * Hands out SyncStore and SyncFileStore instances, each created lazily on first request. Outside
 * MCS mode a single shared store and file store are kept. In MCS mode there is one of each per MBE
 * name, cached in maps keyed by that name. The manager itself is a lazily created singleton.
 */
package oracle.mobile.cloud.internal.storage;

import java.util.HashMap;
import java.util.Map;

import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;

public class SyncStoreManager {
	private static SyncStoreManager manager = null;

	private SyncStore nonMCSSyncStore = null;
	private Map syncStoreMap = new HashMap();

	private SyncFileStore nonMCSSyncFileStore = null;
	private Map syncFileStoreMap = new HashMap();

	private SyncStoreManager() {

	}

	public static SyncStoreManager getManager() {
		if (manager == null) {
			manager = new SyncStoreManager();
		}
		return manager;
	}

	/**
	 * The mode is checked on every call, so the same manager can return different stores if the
	 * platform mode or MBE name changes.
	 */
	public SyncStore getSyncStore() {
		if (Platform.getInstance().isInMCSMode() == false) {
			if (nonMCSSyncStore == null)
				nonMCSSyncStore = Platform.getInstance().createSyncStore();
			return nonMCSSyncStore;
		}
		
		String mbeName = Platform.getInstance().getMBEName();
		// HashMap accepts a null key, so a null MBE name gets its own cached store.
		if (syncStoreMap.containsKey(mbeName) == false) {
			syncStoreMap.put(mbeName, Platform.getInstance().createSyncStore());
		}

		return (SyncStore) syncStoreMap.get(mbeName);
	}
	
	/**
	 * Follows the same per-mode caching as getSyncStore, but builds SyncFileStore directly instead
	 * of through the platform.
	 */
	public SyncFileStore getSyncFileStore() {
		if (Platform.getInstance().isInMCSMode() == false) {
			if (nonMCSSyncFileStore == null)
				nonMCSSyncFileStore = new SyncFileStore();
			return nonMCSSyncFileStore;
		} 
		
		String mbeName = Platform.getInstance().getMBEName();
		Logger.debug("SyncStoreManager", "Getting sync file store with MBE name " +  mbeName); 
		// Each SyncFileStore keeps its own cache-size counters, so those counters are tracked
		// separately for each MBE name.
		if (syncFileStoreMap.containsKey(mbeName) == false) {
			syncFileStoreMap.put(mbeName, new SyncFileStore());
		}

		return (SyncFileStore) syncFileStoreMap.get(mbeName);

	}

}
