/*
 * Singleton that supplies the platform services the sync code needs: a JDBC sync store, stored
 * generated passwords and the cache encryption key, Base64 encoding, random ids, the cached
 * application folder path, XML config loading and an offline check through the device manager. Two
 * self-rescheduling task chains share one Timer. Refresh tasks call refreshStorage with a wrapping
 * listener, whose onCacheRefreshCompleted schedules the next refresh while timerTask is non-null.
 * The cache-size task reschedules itself after each check. Each chain stops when its stop method
 * nulls the task field.
 */
package oracle.mobile.cloud.internal.concrete;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Base64;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.GeneratedPassword;
import oracle.adfmf.util.XmlAnyDefinition;
import oracle.mobile.cloud.internal.ConfigFileHelper;
import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.platform.PlatformBase;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

/**
 * Platform class provides a set of platform specific functions and data to support stack/common code
 * 
 */
public final class Platform extends PlatformBase {
    /**
     * Source for getUniqueId; ids are random 64-bit values, not checked against earlier ones.
     */
    Random random = new Random();
    /**
     * Shared by both the refresh and cache-size chains; java.util.Timer runs all its tasks on one
     * background thread, so a slow task delays the other.
     */
    Timer timer = new Timer();
    /**
     * Newest pending refresh task; null means the refresh chain is stopped, which the wrapper
     * checks before rescheduling.
     */
    TimerTask timerTask;
    TimerTask checkCacheSizeTimerTask;
    /**
     * Delay in milliseconds before each refresh task fires, counted from when it is scheduled.
     */
    long timeInterval;
    long checkCacheSizeTimeInterval;
    /**
     * Caller's listener, read at event time by the wrapper, so a later startRefreshTimer swaps the
     * target for events still to come.
     */
    SyncCacheLifeCycleListener refreshCallback;
    /**
     * Passed to refreshStorage instead of refreshCallback so listener exceptions are logged rather
     * than thrown back into the refresh, and so completion can reschedule.
     */
    SyncCacheLifeCycleListener wrapRefreshCallback;

    /**
     * Strips the package prefix and its dot, so "oracle.mobile.cloud.internal.concrete.Platform"
     * becomes "Platform".
     */
    private final static String TAG =
        Platform.class.getName().substring(Platform.class.getPackage().getName().length() + 1);

    /**
     * Private so the only instance is the one from getInstance.
     */
    private Platform() {
    }

    public static Platform getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that creation happen once.
     */
    private static class SingletonHolder {
        public static final Platform INSTANCE = new Platform();
    }

    @Override
    public SyncStore createSyncStore() {
        if (Logger.isLoaggable(Logger.DEBUG)) {
            Logger.debug(TAG, "Create SyncStroe ADFM");
        }
        // Returns a new store on every call; nothing is cached here.
        return new JDBCSyncStore();
    }

    // Gets a generated password, storing a new random one first if none exists
    public char[] getGeneratedPassword(String key) {
        // When nothing is stored under the key, a random string is stored first. The second
        // lookup then reads back a stored value.
        if (GeneratedPassword.getPassword(key) == null) {
            GeneratedPassword.setPassword(key, generateRandomString());
        }

        return GeneratedPassword.getPassword(key);
    }

    /**
     * Sets information about the length of the content of URLConnection for the fixed length streaming mode
     * used during URLConnection supporting HTTP POST calls.
     *
     * @param urlConnection
     * @param length
     */
    @Override
    public void setFixedLengthStreamingMode(HttpURLConnection urlConnection, int length) {

    }

    /**
     * Returns the base64 encoded string from the byte buffer
     *
     * @param input
     * @return encodedString base64 string
     *
     */
    @Override
    public String base64EncodeToString(byte[] input) {
        // Standard Base64 alphabet with padding, e.g. bytes {1, 2, 3} give "AQID".
        return Base64.getEncoder().encodeToString(input);
    }

    /**
     * getAppFolderPath calls this only while applicationFolderPath is still null.
     */
    @Override
    protected String loadApplicationFolderPath() {
        if (Logger.isLoaggable(Logger.DEBUG)) {
            Logger.debug(TAG, "Set the local folder path");
        }
        return AdfmfJavaUtilities.getDirectoryPathRoot(1);
    }

    /**
     * Returns a unique Id
     *
     * @return uniqueId new unique id
     */
    @Override
    public String getUniqueId() {
        // Decimal form of a signed long, so ids may start with "-".
        return String.valueOf(random.nextLong());
    }

    /**
     * Star refresh timer
     *
     * @param timerInterval timer interval in miliseconds
     */
    @Override
    public void startRefreshTimer(long timerInterval, final SyncCacheLifeCycleListener callback) {
        // Cancels the pending task before the fields are replaced.
        if (timerTask != null) {
            timerTask.cancel();
        }

        this.timeInterval = timerInterval;
        this.refreshCallback = callback;
        // Each forwarding method catches the listener's exceptions, so a failing listener cannot
        // stop the refresh chain.
        this.wrapRefreshCallback = new SyncCacheLifeCycleListener() {
            public void onResourceRefreshed(SyncResource storeRef) {
                if (refreshCallback != null) {
                    try {
                        refreshCallback.onResourceRefreshed(storeRef);
                    } catch (Exception e) {
                        if (Logger.isLoaggable(Logger.ERROR))
                            Logger.error("startRefreshTimer", "Exception invoking SynchronizerCallback!",
                                         e);
                    }
                }
            }

            public void onResourceUpdatedInBackground(SyncResource storeRef,
                                                      SyncError error) {
                Logger.info("AFDM", "onResourceUpdatedInBackground===send");
                if (refreshCallback != null) {
                    try {
                        refreshCallback.onResourceUpdatedInBackground(storeRef, error);
                    } catch (Exception e) {
                        if (Logger.isLoaggable(Logger.ERROR)) {
                            Logger.error("startRefreshTimer", "Exception invoking SynchronizerCallback!",
                                         e);
                        }
                    }
                }
                Logger.info("AFDM",
                            "schedule===" + timer + "|" + timerTask + "|" + timeInterval);

            }

            public void onCacheRefreshCompleted() {
                Logger.info("AFDM", "onRefreshCompleted===send");
                if (refreshCallback != null) {
                    try {
                        refreshCallback.onCacheRefreshCompleted();
                    } catch (Exception e) {
                        if (Logger.isLoaggable(Logger.ERROR)) {
                            Logger.error("startRefreshTimer", "Exception invoking SynchronizerCallback!",
                                         e);
                        }
                    }

                }
                Logger.info("AFDM",
                            "schedule===" + timer + "|" + timerTask + "|" + timeInterval);
                // The next refresh is scheduled only after one completes, so refreshes do not
                // overlap; a null timerTask after stopRefreshTimer ends the chain here.
                if (timerTask != null) {
                    scheduleNextRefresh();
                }
            }
        };


        // The first refresh fires timerInterval ms after this call, not at once.
        scheduleNextRefresh();
    }

    private void scheduleNextRefresh() {
        // Replaces the field each time so stopRefreshTimer always cancels the newest pending task.
        timerTask = new TimerTask() {
            @Override
            public void run() {

                if (Logger.isLoaggable(Logger.INFO)) {
                    Logger.info("startRefreshTimer", "===ADFM fire");
                }
                //refresh storage resources
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().refreshStorage(wrapRefreshCallback);
            }
        };
        // One-shot schedule; Timer throws IllegalArgumentException for a negative delay.
        timer.schedule(timerTask, timeInterval);
    }

    /**
     * Stop refresh timer
     */
    @Override
    public void stopRefreshTimer() {
        // The null check makes repeated stops harmless, and nulling the field stops the wrapper
        // from rescheduling.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Returns application folder path
     *
     * @return folder path
     */
    @Override
    public String getAppFolderPath() {
        // Loaded once on first use, then served from the inherited field.
        if (this.applicationFolderPath == null) {
            applicationFolderPath = loadApplicationFolderPath();
        }
        return this.applicationFolderPath;
    }

    /**
     * @param inputStream to be loaded
     * @return the helper wrapping the loaded root node, or null on failure
     */
    @Override
    public ConfigFileHelper loadXML(InputStream inputStream, String rootElement) {
        // Any parse or read failure is logged and printed and yields null, so callers must check
        // for null.
        try {
            XmlAnyDefinition rootNode =
                XmlAnyDefinition.loadXmlFromStream("", inputStream, rootElement);
            // XmlNode adapts the parsed root so ConfigFileHelper reads it through XmlNode's
            // methods.
            return new ConfigFileHelper(new XmlNode(rootNode));
        } catch (Exception e) {
            if (Logger.isLoaggable(Logger.ERROR)) {
                Logger.error("loadXML", "" + e);
            }
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Star count cache size timer
     * @param startDelay
     * @param interval
     *
     */
    @Override
    public void startCountCacheSizeTimer(long startDelay, long interval) {
        // Cancelling first leaves one pending check per start call.
        if (this.checkCacheSizeTimerTask != null) {
            this.checkCacheSizeTimerTask.cancel();
        }
        // startDelay applies only to the first check; later ones wait interval, e.g. (0, 60000)
        // checks now, then 60 s after each check ends.
        this.checkCacheSizeTimeInterval = interval;
        scheduleNextCountSize(startDelay);
    }


    private void scheduleNextCountSize(long delay) {
        // Assigned before scheduling, so the task's identity check in run sees itself as the
        // current task.
        this.checkCacheSizeTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (Logger.isLoaggable(Logger.INFO)) {
                    Logger.info("startCountSizeTimer", "===ADFM fire");
                }
                SyncStoreManager.getManager().getSyncFileStore().checkCacheSize();
                // The task reschedules itself after each check, so checks never overlap. The field
                // always holds the newest pending task, which stopCountCacheSizeTimer cancels; a
                // check that ends after a stop or a new start schedules no other.
                if (checkCacheSizeTimerTask == this) {
                    scheduleNextCountSize(checkCacheSizeTimeInterval);
                }

            }
        };
        timer.schedule(checkCacheSizeTimerTask, delay);
    }

    @Override
    public void stopCountCacheSizeTimer() {
        if (this.checkCacheSizeTimerTask != null) {
            this.checkCacheSizeTimerTask.cancel();
            this.checkCacheSizeTimerTask = null;
        }
    }

    /**
     * Reports non-MCS mode; the OAuth token, MBE name and version getters below return null.
     */
    @Override
    public boolean isInMCSMode() {
        return false;
    }

    @Override
    public String getOAuthToken() {
        return null;
    }

    @Override
    public String getMBEName() {
        return null;
    }

    @Override
    public String getMBEVersion() {
        return null;
    }

    /**
     * Inner class, so it needs a Platform instance; it reads the network status once, in its
     * constructor, and keeps that snapshot.
     */
    public class NetworkDetection extends DeviceManagerFactory {

        public boolean isOffline = false;

        public NetworkDetection() {
            DeviceManager dm = getDeviceManager();
            // A missing device manager, like a null status below, leaves isOffline false, so the
            // device is treated as online.
            if (dm == null) {
                if (Logger.isLoaggable(Logger.ERROR)) {
                    Logger.error(TAG,
                                 "DeviceManager class returns null. If you are seeing this in command line, this may be not the case in realdevice.");
                }
            } else {
                String status = dm.getNetworkStatus();
                if (status != null) {
                    // Only "none" or "unknown", in any case, count as offline; a status such as
                    // "wifi" leaves the device online.
                    if (status.equalsIgnoreCase("none") || status.equalsIgnoreCase("unknown")) {
                        isOffline = true;
                    }
                } else {
                    if (Logger.isLoaggable(Logger.ERROR)) {
                        Logger.error(TAG,
                                     "getNetworkStatus() returns null. If you are seeing this in command line, this may be not the case in realdevice.");
                    }
                }
            }
        }
    }

    @Override
    public boolean isDeviceOffline() {
        // A new detector per call, so each call reads the current network status.
        return new NetworkDetection().isOffline;
    }

    /**
     * Gets the encryption key used for encrypting the cache files.
     *
     * @return encryption key
     */
    @Override
    public String getFileEncryptedKey() {
        String keyName = "EncryptedKeyAlias";
        char[] key = GeneratedPassword.getPassword("EncryptedKeyAlias");

        // An empty stored key counts as missing and is replaced by a new random key that is then
        // stored.
        if (key != null && key.length > 0) {
            return new String(key);
        }
        String newKey = generateRandomString();
        GeneratedPassword.setPassword(keyName, newKey);
        return newKey;
    }
}
