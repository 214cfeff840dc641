package oracle.mobile.cloud;

/**
 * Constants for HTTP headers that can be used by MCS Client APIs and all the HTTP headers used
 * internally.
 */
public interface SyncHttpHeaders {
    /**
     * HTTP header to get or set the last sync time.
     */
    static final String LAST_SYNC_TIME_HEADER = "X-Sync-Last-Sync-Time";

    /**
     * HTTP header value for cache hitCount.
     */
    static final String CACHE_HIT_COUNT_HEADER = "X-Sync-Cache-Hit-Count";

    /**
     * HTTP header value for cache missCount.
     */
    static final String CACHE_MISS_COUNT_HEADER = "X-Sync-Cache-Miss-Count";
    /**
     * HTTP header for the fetch policy.
     */
    static final String FETCH_POLICY_HEADER = "X-Sync-Fetch-Policy";

    /**
     * Fetches the object from the local cache.
     */
    static final String FETCH_POLICY_FETCH_FROM_CACHE = "from-cache";

    /**
     * Fetches the object from MCS.
     */
    static final String FETCH_POLICY_FETCH_FROM_SERVICE = "from-service";

    /**
     * Fetches the object from MCS if the device has network connectivity. Otherwise, fetches
     * the object from the cache.
     */
    static final String FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE = "from-service-if-online";

    /**
     * Fetches the object from MCS if the object is not in the cache. If the object is in the cache,
     * it fetches it from the cache.
     */
    static final String FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS = "service-on-cache-miss";

    /**
     * Fetches the object from MCS if the object is not in the cache or if the object is expired.
     * If the object is in the cache and is not expired, it fetches it from the cache.
     */
    static final String FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY = "service-on-cache-miss-or-expiry";


    /**
     * Fetches the object or resource from the cache and schedules it for periodic refresh.
     */
    static final String FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH = "form-cache-schedule-refresh";

    /**
     * Fetches an object or resource and refreshes it.
     */
    static final String FETCH_POLICY_FETCH_WITH_REFRESH = "fetch-with-refresh";

    /**
     * HTTP header for the eviction policy.
     */
    static final String EVICTION_POLICY_HEADER = "X-Sync-Eviction-Policy";

    /**
     * If the object or resource is expired at Synchronizer start up, it will be evicted from
     * the cache.
     */
    static final String EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP = "evict-on-exipiry-at-startup";

    /**
     * If the object or resource is expired, it will be evicted from the cache only if the
     * eviction is done explicitly.
     */
    static final String EVICTION_POLICY_MANUAL_EVICTION = "manual-eviction";
    /**
     * HTTP header for the expiration policy.
     */
    static final String EXPIRATION_POLICY_HEADER = "X-Sync-Expiration-Policy";

    /**
     * The object or resource will expire when the application is restarted.
     */
    static final String EXPIRATION_POLICY_EXPIRE_ON_RESTART = "expire-on-restart";

    /**
     * The object or resource will never expire.
     */
    static final String EXPIRATION_POLICY_NEVER_EXPIRE = "never-expire";

    /**
     * The object or resource will expire after a specified duration set by the header
     * {@link #EXPIRATION_POLICY_EXPIRE_AFTER_DURATION_HEADER}.
     */
    static final String EXPIRATION_POLICY_EXPIRE_AFTER = "expire-after";

    /**
     * HTTP header to define the duration for the
     * {@link SyncHttpHeaders#EXPIRATION_POLICY_EXPIRE_AFTER}
     * policy.
     */
    static final String EXPIRATION_POLICY_EXPIRE_AFTER_DURATION_HEADER = "X-Sync-Expire-After-Duration";

    /**
     * HTTP header for the update policy.
     */
    static final String UPDATE_POLICY_HEADER = "X-Sync-Update-Policy";

    /**
     * HTTP header value for the update policy that updates when the device is online.
     */
    static final String UPDATE_POLICY_UPDATE_IF_ONLINE = "update-if-online";

    /**
     * HTTP header value for the update policy that queues updates while the device is offline.
     */
    static final String UPDATE_POLICY_QUEUE_IF_OFFLINE = "queue-if-offline";

    /**
     * HTTP header to define the don't cache flag which could be used to
     * prevent responses from being cached.
     */
    static final String DONT_CACHE_HEADER = "X-Sync-Dont-Cache";

    /**
     * HTTP header to save the InputStream to file.
     */
    static final String FILE_PATH_IN_STREAM_HEADER = "X-Sync-File-Path-In-Stream";

    /**
     * HTTP header to define the periodic refresh policy.
     */
    static final String PERIODIC_REFRESH_POLICY_HEADER = "X-Sync-Refresh-Policy";

    /**
     * HTTP header to define value for the periodic refresh policy.
     * This value indicates that there will be no periodic refresh for any object.
     */
    static final String PERIODIC_REFRESH_POLICY_REFRESH_NONE = "refresh-none";

    /**
     * HTTP header to define value for the periodic refresh policy.
     * This value indicates that expired objects will be refreshed on start up.
     */
    static final String PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP = "refresh-expired-item-on-start-up";

    /**
     * HTTP header to define value for the periodic refresh policy.
     * This value indicates that expired objects will be refreshed periodically,
     * at the interval given by <code>X-Sync-Refresh-Interval</code>.
     */
    static final String PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS = "periodically-refresh-expired-items";

    /**
     * HTTP header to define the periodic refresh interval, used with
     * <code>PERIODIC_REFRESH_POLICY_PERIODICALLY_REFRESH_EXPIRED_ITEMS</code>.
     */
    static final String PERIODIC_REFRESH_INTERVAL_HEADER = "X-Sync-Refresh-Interval";

    /**
     * HTTP header for Correlation Id.
     */
    public static final String CORRELATION_ID = "X-Sync-Correlation-Id";
}
