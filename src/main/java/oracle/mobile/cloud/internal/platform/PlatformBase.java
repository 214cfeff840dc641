/*
 * Declares the platform-dependent operations that shared code reaches through a subclass: creating
 * the sync store, HTTP streaming setup, base64 encoding, refresh and cache-size timers, MCS mode
 * with its token and back-end name and version, the offline state and the file key. Its one
 * concrete method draws random alphanumeric strings from a per-instance SecureRandom.
 */
package oracle.mobile.cloud.internal.platform;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.SecureRandom;

import oracle.mobile.cloud.internal.ConfigFileHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

/**
 * Platform specific functions and data that the common code relies on; each platform provides
 * its own subclass.
 */
public abstract class PlatformBase {

    /**
     * Its 62 characters make nextInt(62) pick an index from 0 to 61, so each character carries
     * about 5.95 bits and 16 carry about 95.
     */
    private static final String RANDOM_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Loaded on first use through loadApplicationFolderPath.
     */
    protected String applicationFolderPath = null;

    /**
     * Created once per instance and reused by every generateRandomString call.
     */
    private SecureRandom secureRandom = new SecureRandom();

    public abstract SyncStore createSyncStore();

    public abstract void setFixedLengthStreamingMode(HttpURLConnection urlConnection, int length);

    public abstract String base64EncodeToString(byte[] input);

    protected abstract String loadApplicationFolderPath();

    public abstract String getUniqueId();

    public abstract void startRefreshTimer(long timerInterval, SyncCacheLifeCycleListener callback);

    public abstract void stopRefreshTimer();

    public abstract String getAppFolderPath();

    public abstract ConfigFileHelper loadXML(InputStream inputStream, String rootElement);

    public abstract void startCountCacheSizeTimer(long startDelay, long interval);

    public abstract void stopCountCacheSizeTimer();

    public abstract boolean isInMCSMode();

    public abstract String getOAuthToken();

    public abstract String getMBEName();

    public abstract String getMBEVersion();

    public abstract boolean isDeviceOffline();

    public abstract String getFileEncryptedKey();

    /**
     * Returns 16 random letters and digits, so the result is also a 16-byte AES key.
     */
    public String generateRandomString() {
        StringBuffer buffer = new StringBuffer(16);
        // Each pass draws one character independently, so characters may repeat.
        for (int i = 0; i < 16; i++) {
            buffer.append(RANDOM_CHARACTERS.charAt(secureRandom.nextInt(RANDOM_CHARACTERS.length())));
        }
        return buffer.toString();
    }
}
