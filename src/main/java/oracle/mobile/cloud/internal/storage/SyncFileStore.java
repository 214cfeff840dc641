package oracle.mobile.cloud.internal.storage;

import java.io.File;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;

/**
 * Manages the folder used to store cached files and tracks its total size.
 */
public class SyncFileStore {


	private final static String INTERNAL_FILE_FOLDER = "SCFileStorage";
	private final static String INTERNAL_SyncCache_FOLDER = "SyncCache";

	private int checkCacheCount = 0;
	private long lastCheckedCacheSize = 0;

	/**
	 * Class name without its package, for example "SyncFileStore".
	 */
	private static String TAG = SyncFileStore.class.getName().substring(SyncFileStore.class.getPackage().getName().length() + 1);
	

	/**
	 * Returns the folder path for cached files: the configured file storage
	 * folder, or the SyncCache subfolder of the app folder, followed by the MBE
	 * name and version when in MCS mode, and the INTERNAL_FILE_FOLDER
	 * subfolder. The folder is created if it does not exist.
	 * 
	 * @return the folder path, ending with "/"
	 */
	public String getFileCacheFolderPath() {
		String fileStorePath = null;
		if (getSettings() != null) {
			fileStorePath = getSettings().getFileStorageFolderPath();
		}

		String file_path = "";
		// A null or empty configured path falls back to the app folder's SyncCache. A "/" is added
		// only where one is missing.
		if (fileStorePath == null || fileStorePath.length() < 1) {
			if (Platform.getInstance().getAppFolderPath().endsWith("/")) {
				file_path = Platform.getInstance().getAppFolderPath() + INTERNAL_SyncCache_FOLDER + "/";
			} else {
				file_path = Platform.getInstance().getAppFolderPath() + "/" + INTERNAL_SyncCache_FOLDER + "/";
			}
		} else if (fileStorePath.endsWith("/")) {
			file_path = fileStorePath;
		} else {
			file_path = fileStorePath + "/";
		}

		// A per-MBE subfolder is added only when both the name and the version are known, so
		// caches of different backends stay apart.
		if (Platform.getInstance().isInMCSMode() && Platform.getInstance().getMBEName() != null && Platform.getInstance().getMBEVersion() != null) {
			file_path += Platform.getInstance().getMBEName()+"/"+Platform.getInstance().getMBEVersion()+"/";
		}
		file_path += INTERNAL_FILE_FOLDER + "/";

		File file = new File(file_path);
		if (file.isDirectory() == false) {
			file.mkdirs();
		}
		return file_path;
	}

	/**
	 * 
	 * Method to check cache size
	 * 
	 */
	public void checkCacheSize() {
		
		// Counted even when no settings are available and no size is measured.
		checkCacheCount+=1;
		if (getSettings() != null) {
			// Sums only regular files directly inside the folder; subfolders are not counted.
			lastCheckedCacheSize = totalCacheSize();
			if (Logger.isLoaggable(Logger.DEBUG)) {
				Logger.debug(TAG, "checkCacheSize, size=" + lastCheckedCacheSize);
			}
			if (lastCheckedCacheSize > getSettings().getMaxCacheSize()){
				if (Logger.isLoaggable(Logger.DEBUG)) {
					Logger.debug(TAG, "checkCacheSize purge");
				}
				SynchronizerWorkerManager.getManager().getSynchronizerWorker().purge();
			}
			
		}

	} // checkCacheSize

	/**
	 * 
	 * Code to manage 90% of the cache, new timer to trigger the purge function
	 * to auto-check and clean the cache
	 * 
	 */
	public void preventCacheOverLimit() {
		if (Logger.isLoaggable(Logger.DEBUG)) {
			Logger.debug(TAG, "preventCacheOverLimit");
		}
		
		// Uses the size from the last checkCacheSize call. For example, with a max of 100 MB this
		// triggers above 90 MB. The running timer is stopped before the new one starts, so the two
		// do not both run.
		if (getSettings() != null && lastCheckedCacheSize > 0.9 * getSettings().getMaxCacheSize()) { //approaching limit, add a fast timer for now until back to normal level.
			if (Logger.isLoaggable(Logger.DEBUG)) {
				Logger.debug(TAG, "preventCacheOverLimit approaching limit triggered, size=" + lastCheckedCacheSize);
			}
			Platform.getInstance().stopCountCacheSizeTimer();
			Platform.getInstance().startCountCacheSizeTimer(5000L, 120000L); // fast timer taking over for now
		}

	}

	public long getLastTimeCacheSize() {
		return lastCheckedCacheSize;
	}

	public int getCheckCacheCount() {
		return checkCacheCount ;
	}

	
	public long totalCacheSize() {
		String filePath = getFileCacheFolderPath();
		if (Logger.isLoaggable(Logger.DEBUG)) {
			Logger.debug(TAG, "filePath: " + filePath);
		}
		File directory = new File(filePath);
		long length = 0;
		if (directory.exists()) {
			// File.listFiles returns null when the path cannot be listed; nothing is counted then.
			File[] files = directory.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				File file = files[i];
				if (file.isFile()) {
					length += file.length();
				}
			}
		}
		return length;
	}

	/**
	 * Null when no synchronizer worker exists yet, which turns off the size checks.
	 */
	private SynchronizerSettings getSettings() {		
		if (SynchronizerWorkerManager.getManager().getSynchronizerWorker() == null) {
			return null;
		}
		return SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings();
	}
}
