/*
 * Serves the synchronizer's requests. Each call builds a GetProcessor, PostProcessor or
 * DeleteProcessor and gives it either the policy passed in or the one UrlPolicyHelper maps to the
 * request's URL. The processor's RestMethodResult then goes through deliver to onSuccess or
 * onError of the caller's callback. initialize must run first, because it sets the settings, the
 * Identity and the UrlPolicyHelper that later calls read. Writes that are queued while RestWorker
 * reports offline go into an ordered list shared under this object's lock. Later requests drain
 * that list one operation at a time, and each send starts the next when it completes.
 * refreshStorage fetches expired cache entries again, page by page, waiting on each.
 */
package oracle.mobile.cloud.internal;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.SyncHttpHeaders;
import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.processor.AbstractRestProcessor;
import oracle.mobile.cloud.internal.processor.DeleteProcessor;
import oracle.mobile.cloud.internal.processor.EvictionProcessor;
import oracle.mobile.cloud.internal.processor.GetProcessor;
import oracle.mobile.cloud.internal.processor.PostProcessor;
import oracle.mobile.cloud.internal.processor.ResourceKind;
import oracle.mobile.cloud.internal.processor.RestProcessorCallback;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.rest.RestWorker;
import oracle.mobile.cloud.internal.storage.ResourceContainer;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.internal.utils.Constants;
import oracle.mobile.cloud.maf.ResourceObserver;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

/**
 * The synchronizer: runs each request through the processor of its resource kind under the policy
 * given or the one of its URL, queues writes while offline, and keeps the cache statistics.
 */
public class SynchronizerWorker implements Synchronizer {
    /**
     * Strips the package and the following dot from the class name, leaving the simple name
     * "SynchronizerWorker" as the log tag.
     */
    private static String TAG = SynchronizerWorker.class.getName().substring(SynchronizerWorker.class.getPackage().getName().length() + 1);

    /**
     * The cache size is first checked after a minute, then every ten minutes.
     */
    private static final long CACHE_SIZE_CHECK_START = 60000L;
    private static final long CACHE_SIZE_CHECK_INTERVAL = 600000L;

    /**
     * Expired items are refreshed this many at a time.
     */
    private static final int REFRESH_PAGE_SIZE = 50;

    /**
     * Values of the X-Sync-* policy headers and the policy codes they stand for.
     */
    private static final Map headerPolicyValues = new HashMap();
    static {
        // The keys are header value texts, not header names. getPolicyFromHeaders looks up the
        // code by value and decides from the header name which policy field it sets.
        headerPolicyValues.put(SyncHttpHeaders.FETCH_POLICY_FETCH_FROM_CACHE, new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE));
        headerPolicyValues.put(SyncHttpHeaders.FETCH_POLICY_FETCH_FROM_SERVICE, new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE));
        headerPolicyValues.put(SyncHttpHeaders.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE, new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE));
        headerPolicyValues.put(SyncHttpHeaders.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY, new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY));
        headerPolicyValues.put(SyncHttpHeaders.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS, new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS));
        headerPolicyValues.put(SyncHttpHeaders.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH, new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH));
        headerPolicyValues.put(SyncHttpHeaders.FETCH_POLICY_FETCH_WITH_REFRESH, new Integer(SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH));
        headerPolicyValues.put(SyncHttpHeaders.EXPIRATION_POLICY_EXPIRE_ON_RESTART, new Integer(SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART));
        headerPolicyValues.put(SyncHttpHeaders.EXPIRATION_POLICY_NEVER_EXPIRE, new Integer(SyncPolicy.EXPIRATION_POLICY_NEVER_EXPIRE));
        headerPolicyValues.put(SyncHttpHeaders.EXPIRATION_POLICY_EXPIRE_AFTER, new Integer(SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER));
        headerPolicyValues.put(SyncHttpHeaders.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP, new Integer(SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP));
        headerPolicyValues.put(SyncHttpHeaders.EVICTION_POLICY_MANUAL_EVICTION, new Integer(SyncPolicy.EVICTION_POLICY_MANUAL_EVICTION));
        headerPolicyValues.put(SyncHttpHeaders.UPDATE_POLICY_UPDATE_IF_ONLINE, new Integer(SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE));
        headerPolicyValues.put(SyncHttpHeaders.UPDATE_POLICY_QUEUE_IF_OFFLINE, new Integer(SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE));
    }

    /**
     * Null until initialize runs; getPolicy, setCredentials and the other methods that read the
     * settings need initialize first.
     */
    private SynchronizerSettings settings = null;
    /**
     * Carries the credentials that every request sends.
     */
    private Identity identity = null;
    /**
     * Built in initialize. getRedirectedUrl returns null while this is still null.
     */
    private UrlPolicyHelper urlPolicyHelper = null;
    private ResourcesObservable resourcesObservable = new ResourcesObservable();
    /**
     * Both counters are read and changed only in methods synchronized on this object, the same
     * lock that guards the offline queue.
     */
    private int cacheHitCount = 0;
    private int cacheMissCount = 0;

    /**
     * Writes kept while offline, in order, each with its path, the uri of its cached copy and its
     * callback.
     */
    private List offlineOperations = new ArrayList();
    /**
     * Maps each queued OfflineOperation to an array of {request path, uri of its cached copy,
     * callback}. An entry is added and removed together with its list entry, under this object's
     * lock.
     */
    private Map offlineOperationDetails = new HashMap();
    /**
     * Pre-incremented when an operation is queued, so the first operation gets id 1.
     */
    private long lastOperationId = 0;
    /**
     * True while one queued write is in flight. It keeps the queue to a single sender even when
     * several requests try to drain it.
     */
    private boolean sendingOfflineOperations = false;

    public SynchronizerWorker() {
    }

    /**
     * Keeps the settings, builds the store and the policies of the URLs, expires and evicts what
     * the policies say at start-up, and starts the refresh and the cache size watch.
     */
    public void initialize(SynchronizerSettings settings) {
        this.settings = settings;
        // Registers the resource and collection types with StorageResourceHelper before the store
        // is fetched or used.
        StorageResourceHelper.init(ResourceContainer.getResourceTypes(), ResourceContainer.getResourceCollectionTypes());
        SyncStore store = SyncStoreManager.getManager().getSyncStore();
        // Every processor gets the Identity current when it is created. setCredentials and
        // clearCredentials replace this field, which affects later requests only.
        identity = new Identity(settings.getTenantName(), settings.getUsername(), settings.getPassword(), settings.getAppId(), settings.getBaseURL());
        try {
            // Order matters: the URL policies are built first, then the store expires entries
            // marked for start-up, then a no-argument EvictionProcessor runs, as in
            // evictAllExpiredResources. Any failure is rethrown as an unchecked SyncException.
            urlPolicyHelper = createUrlPolicyHelper(settings);
            store.expireOnStartup();
            new EvictionProcessor().execute();
        } catch (Exception e) {
            throw new SyncException(e);
        }

        // The refresh policy name is looked up in ConfigFileHelper's dictionary. A name not found
        // there gives null, so no start-up refresh runs and the timer is stopped.
        Integer refreshPolicy = (Integer) ConfigFileHelper.getPolicyDictionary().get(settings.getPeriodicRefreshPolicy());
        if (refreshPolicy != null && refreshPolicy.intValue() == 2) {
            // Code 2 runs one refresh on its own thread with no listener. initialize returns
            // without waiting for it.
            new Thread(new Runnable() {
                public void run() {
                    refreshStorage(null);
                }
            }, "Start-up Refresh").start();
        }
        // Code 3 starts the platform refresh timer with the configured interval, in milliseconds.
        // Any other code stops the timer, so initializing again with another policy turns off a
        // timer started earlier.
        if (refreshPolicy != null && refreshPolicy.intValue() == 3) {
            Platform.getInstance().startRefreshTimer(settings.getPeriodicRefreshInterval(), null);
        } else {
            Platform.getInstance().stopRefreshTimer();
        }
        // The platform's cache size timer first fires after 60000 ms, then every 600000 ms.
        Platform.getInstance().startCountCacheSizeTimer(CACHE_SIZE_CHECK_START, CACHE_SIZE_CHECK_INTERVAL);
    }

    /**
     * The default policy, the path policies of each server group under its base URI (the sync
     * server's for the sync server group), and a redirect rule for each group that has a redirect
     * URL.
     */
    private UrlPolicyHelper createUrlPolicyHelper(SynchronizerSettings settings) throws Exception {
        // The helper is given the sync server URL, which is the base URL when no sync server URL
        // is set.
        UrlPolicyHelper helper = new UrlPolicyHelper(settings.getSyncServerURL());
        helper.setDefaultPolicy(settings.getDefaultPolicy());
        List groups = settings.getServerGroups();
        for (int i = 0; i < groups.size(); i++) {
            ConfigFileHelper.ServerGroup group = (ConfigFileHelper.ServerGroup) groups.get(i);
            // The sync server group uses the sync server URL. Any other group uses its own base
            // URI and falls back to the settings' base URL when it has none.
            String baseUri = ConfigFileHelper.SYNC_SERVER_GROUP_NAME.equals(group.getName()) ? settings.getSyncServerURL() : group.getBasrUri();
            if (baseUri == null) {
                baseUri = settings.getBaseURL();
            }
            List policies = group.getPolicies();
            for (int j = 0; j < policies.size(); j++) {
                ConfigFileHelper.PathPolicy pathPolicy = (ConfigFileHelper.PathPolicy) policies.get(j);
                // A path policy without a pattern is skipped. Each other one is registered under
                // its pattern resolved against the group's base URI, as a string.
                if (pathPolicy.getPathPattern() != null) {
                    helper.add(AbstractRestProcessor.resolveUri(baseUri, pathPolicy.getPathPattern()).toString(), pathPolicy.getPolicy());
                }
            }
            if (group.needRedirect()) {
                // new URL throws on a malformed base URI. initialize wraps that in a
                // SyncException.
                helper.addRedirectRule(new URL(baseUri), group.getRedirectUrl());
            }
        }
        return helper;
    }

    /**
     * The tenant name, app id and base URL still come from the settings; only the user name and
     * password change.
     */
    public void setCredentials(String username, String password, String eTag) {
        identity = new Identity(settings.getTenantName(), username, password, settings.getAppId(), settings.getBaseURL());
    }

    public void clearCredentials() {
        // The user name and password become null in the new Identity.
        identity = new Identity(settings.getTenantName(), null, null, settings.getAppId(), settings.getBaseURL());
    }

    /**
     * The cache holds the data of the signed-in user only, so all of it goes.
     */
    public void clearCacheForUser(String username) {
        purge();
    }

    public void getJsonObject(String uri, SyncPolicy policy, SynchronizerRequestCallback callback) {
        get(JsonResourceObject.class, uri, policy, ResourceKind.ResourceKindObject, null, callback);
    }

    public void getObject(Class resourceObjectClass, String uri, SyncPolicy policy, SynchronizerRequestCallback callback) {
        get(resourceObjectClass, uri, policy, ResourceKind.ResourceKindObject, null, callback);
    }

    public void getCollectionOfJsonObjects(String uri, SyncPolicy policy, SynchronizerRequestCallback callback) {
        get(JsonResourceObject.class, uri, policy, ResourceKind.ResourceKindCollection, null, callback);
    }

    /**
     * The collection's elements are parsed as JsonResourceObject.
     */
    public void getCollectionOfObjects(Class resourceCollectionClass, String uri, SyncPolicy policy, SynchronizerRequestCallback callback) {
        get(JsonResourceObject.class, uri, policy, ResourceKind.ResourceKindCollection, null, callback);
    }

    /**
     * The element class goes to the GetProcessor as the object class.
     */
    public void getCollectionOfObjects(Class resourceCollectionClass, Class resourceObjectClass, String uri, SyncPolicy policy, SynchronizerRequestCallback callback) {
        get(resourceObjectClass, uri, policy, ResourceKind.ResourceKindCollection, null, callback);
    }

    /**
     * A file needs no object class, so null is passed.
     */
    public void getFile(String uri, SyncPolicy policy, SynchronizerRequestCallback callback) {
        get(null, uri, policy, ResourceKind.ResourceKindFile, null, callback);
    }

    public void postObject(ResourceObject resourceObject, String uri, SyncPolicy policy, SynchronizerRequestCallback callback) {
        // restMethod 2. While queued, this becomes OFFLINE_POST, and deliver reports its success
        // as a create.
        write(resourceObject, uri, policy, 2, callback);
    }

    public void putObject(ResourceObject resourceObject, SyncPolicy policy, SynchronizerRequestCallback callback) {
        // The target uri comes from the object itself. restMethod 3 is queued as OFFLINE_PUT and
        // reported as an update.
        write(resourceObject, resourceObject.getUri(), policy, 3, callback);
    }

    public void deleteObject(ResourceObject resourceObject, SyncPolicy policy, SynchronizerRequestCallback callback) {
        // restMethod 4 selects the DeleteProcessor in createWriteProcessor, and deliver reports
        // the request uri to the observers' onDelete.
        write(resourceObject, resourceObject.getUri(), policy, 4, callback);
    }

    public void getResource(String uri, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback) {
        // Not a file request, so the GET runs with ResourceKindUnknown.
        getResource(uri, headers, policy, false, callback);
    }

    public void getResource(String uri, Map headers, SyncPolicy policy, boolean isFileRequest, SynchronizerRequestCallback callback) {
        Map sentHeaders = new HashMap();
        try {
            // The X-Sync-* headers are removed here. A bad one, such as a non-numeric expire-after
            // duration, reaches onError and no request is made.
            policy = getPolicyFromHeaders(uri, headers, policy, sentHeaders);
        } catch (Exception e) {
            deliverError(callback, e);
            return;
        }
        get(null, uri, policy, isFileRequest ? ResourceKind.ResourceKindFile : ResourceKind.ResourceKindUnknown, sentHeaders, callback);
    }

    public void putResource(String uri, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback) {
        sendResource(uri, headers, policy, 3, callback);
    }

    public void postResource(String uri, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback) {
        sendResource(uri, headers, policy, 2, callback);
    }

    public void patchResource(String uri, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback) {
        sendResource(uri, headers, policy, 5, callback);
    }

    public void deleteResource(String uri, Map headers, SyncPolicy policy, SynchronizerRequestCallback callback) {
        sendResource(uri, headers, policy, 4, callback);
    }

    private void get(Class objectClass, String uri, SyncPolicy policy, int resourceKind, Map headers, SynchronizerRequestCallback callback) {
        try {
            // Starts sending the oldest queued write, if any, before this read's processor is
            // built.
            sendOfflineOperations();
            // Lazy persistence comes from the settings. The policy is the one given, else the one
            // for the resolved URL.
            GetProcessor processor = new GetProcessor(identity, objectClass, uri, getPolicy(uri, policy), resourceKind, settings.isLazyPersistence());
            processor.setCustomHeaders(headers);
            run(processor, uri, callback);
        } catch (Exception e) {
            deliverError(callback, e);
        }
    }

    /**
     * A write under the queue-if-offline policy is kept while the device is offline.
     */
    private void write(ResourceObject resourceObject, String uri, SyncPolicy policy, int restMethod, SynchronizerRequestCallback callback) {
        try {
            policy = getPolicy(uri, policy);
            // A write is queued only when the device is offline and the policy is
            // queue-if-offline. Under any other update policy the write is attempted at once, even
            // while offline.
            if (isOffline() && policy.getUpdatePolicy() == SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE) {
                queueOfflineOperation(resourceObject, uri, policy, restMethod, callback);
                return;
            }
            sendOfflineOperations();
            run(createWriteProcessor(resourceObject, uri, policy, restMethod), uri, callback);
        } catch (Exception e) {
            deliverError(callback, e);
        }
    }

    private AbstractRestProcessor createWriteProcessor(ResourceObject resourceObject, String uri, SyncPolicy policy, int restMethod) throws Exception {
        // Only code 4 builds a DeleteProcessor, for an object resource. Codes 2 and 3 both go to
        // PostProcessor with the method code.
        if (restMethod == 4) {
            return new DeleteProcessor(identity, resourceObject, policy, ResourceKind.ResourceKindObject);
        }
        return new PostProcessor(identity, resourceObject, uri, policy, restMethod);
    }

    private void sendResource(String uri, Map headers, SyncPolicy policy, int restMethod, SynchronizerRequestCallback callback) {
        try {
            Map sentHeaders = new HashMap();
            policy = getPolicyFromHeaders(uri, headers, policy, sentHeaders);
            sendOfflineOperations();
            // Raw requests use the uri-based constructors. Codes 2, 3 and 5 all go to
            // PostProcessor.
            AbstractRestProcessor processor = (restMethod == 4) ? (AbstractRestProcessor) new DeleteProcessor(identity, uri, policy)
                                                                : new PostProcessor(identity, uri, policy, restMethod);
            // Only the headers left after the policy headers were taken out are sent.
            processor.setCustomHeaders(sentHeaders);
            run(processor, uri, callback);
        } catch (Exception e) {
            deliverError(callback, e);
        }
    }

    private SyncPolicy getPolicy(String uri, SyncPolicy policy) throws Exception {
        if (policy != null) {
            return policy;
        }
        return getSyncPolicyForUrl(AbstractRestProcessor.resolveUri(settings.getBaseURL(), uri).toURL());
    }

    /**
     * The X-Sync-* policy headers set the policy and are not sent; the other headers go into
     * sentHeaders.
     */
    private SyncPolicy getPolicyFromHeaders(String uri, Map headers, SyncPolicy policy, Map sentHeaders) throws Exception {
        // The header overrides are set on the object that copy() returns.
        SyncPolicy result = getPolicy(uri, policy).copy();
        if (headers == null) {
            return result;
        }
        Iterator names = headers.keySet().iterator();
        while (names.hasNext()) {
            String name = (String) names.next();
            Object value = headers.get(name);
            // For a List value only the first element counts; any other value is turned into text
            // with String.valueOf.
            String text = (value instanceof List) ? (String) ((List) value).get(0) : String.valueOf(value);
            // The code is found from the value text alone. A text not in headerPolicyValues leaves
            // the matching policy field unchanged.
            Integer code = (Integer) headerPolicyValues.get(text);
            // Header names are compared ignoring case, so any spelling of a policy header is taken
            // out of the request.
            if (name.equalsIgnoreCase(SyncHttpHeaders.FETCH_POLICY_HEADER)) {
                if (code != null) {
                    result.setFetchPolicy(code.intValue());
                }
            } else if (name.equalsIgnoreCase(SyncHttpHeaders.EXPIRATION_POLICY_HEADER)) {
                if (code != null) {
                    result.setExpirationPolicy(code.intValue());
                }
            } else if (name.equalsIgnoreCase(SyncHttpHeaders.EXPIRATION_POLICY_EXPIRE_AFTER_DURATION_HEADER)) {
                // The value is parsed as an int after trimming. A non-numeric value throws
                // NumberFormatException, which the caller reports through onError.
                result.setExpireAfter(Integer.parseInt(text.trim()));
            } else if (name.equalsIgnoreCase(SyncHttpHeaders.EVICTION_POLICY_HEADER)) {
                if (code != null) {
                    result.setEvictionPolicy(code.intValue());
                }
            } else if (name.equalsIgnoreCase(SyncHttpHeaders.UPDATE_POLICY_HEADER)) {
                if (code != null) {
                    result.setUpdatePolicy(code.intValue());
                }
            } else if (name.equalsIgnoreCase(SyncHttpHeaders.DONT_CACHE_HEADER)) {
                // Only the text "true", in any case, turns caching off. Any other value sets
                // noCache to false.
                result.setNoCache("true".equalsIgnoreCase(text.trim()));
            } else {
                // Every other header is passed on with its original value, List or not.
                sentHeaders.put(name, value);
            }
        }
        return result;
    }

    private void run(AbstractRestProcessor processor, final String uri, final SynchronizerRequestCallback callback) throws Exception {
        processor.setRequestCallback(callback);
        // On completion the processor's own rest method decides, inside deliver, which observers
        // are told.
        processor.setRestProcessorCallback(new RestProcessorCallback() {
            public void onComplete(Object completedProcessor, RestMethodResult result) throws Exception {
                // deliver is the one place where a finished request becomes onSuccess or onError.
                deliver(((AbstractRestProcessor) completedProcessor).getRestMethod(), uri, result, callback);
            }
        });
        processor.execute();
    }

    /**
     * A failure goes to onError; an answer with no resource but a body to onSuccess with the body;
     * any other to onSuccess with the resource. Resource observers hear what was written.
     */
    private void deliver(int restMethod, String uri, RestMethodResult result, SynchronizerRequestCallback callback) {
        int status = result.getStatusCode();
        if (isFailure(result)) {
            // The message falls back to the exception's text. With neither a message nor an
            // exception it is the string "null".
            String message = (result.getErrorMessage() != null) ? result.getErrorMessage() : String.valueOf(result.getException());
            callback.onError(new SyncError(message, status, result.getException()));
            return;
        }
        SyncResource resource = result.getResource();
        // A non-empty body with no parsed resource goes to onSuccess as the raw response text, and
        // no observer is told.
        if (resource == null && result.getResponseString() != null && result.getResponseString().length() != 0) {
            callback.onSuccess(result.getResponseString(), status);
            return;
        }
        // A delete is reported by the request uri even when no resource came back. Reads (code 1)
        // and results that are not a ResourceObject notify nobody.
        if (restMethod == 4) {
            resourcesObservable.notifyOnDelete(uri);
        } else if (restMethod != 1 && resource instanceof ResourceObject) {
            // Code 2 is reported as a create; codes 3 and 5 as an update.
            if (restMethod == 2) {
                resourcesObservable.notifyOnCreate((ResourceObject) resource);
            } else {
                resourcesObservable.notifyOnUpdate((ResourceObject) resource);
            }
        }
        callback.onSuccess(resource, status);
    }

    /**
     * No answer (-1), a 4xx or 5xx answer, or one the handler could not take.
     */
    private static boolean isFailure(RestMethodResult result) {
        // For example, status 399 counts as success and 400 as failure. So does any result that
        // carries an exception, whatever its status.
        return result.getException() != null || result.getStatusCode() == Constants.REQUEST_FAILED || result.getStatusCode() >= 400;
    }

    private static void deliverError(SynchronizerRequestCallback callback, Exception e) {
        if (Logger.isLoaggable(Logger.ERROR)) {
            Logger.error(TAG, "Request failed", e);
        }
        // Errors raised before or while a request is sent carry REQUEST_FAILED as status,
        // e.toString() as message and the exception itself.
        callback.onError(new SyncError(e.toString(), Constants.REQUEST_FAILED, e));
    }

    public boolean isOffline() {
        // The offline state belongs to the RestWorker singleton; this class only reads it.
        return RestWorker.getWorker().getIsOffline();
    }

    /**
     * Keeps the write and its object in the cache, in the offline state. A created object has no
     * uri yet, so its copy is cached under one made from the path and the operation id.
     */
    private synchronized void queueOfflineOperation(ResourceObject resourceObject, String uri, SyncPolicy policy, int restMethod,
                                                    SynchronizerRequestCallback callback) throws Exception {
        // Codes 2 and 3 map to POST and PUT; any other code, in practice 4, maps to DELETE.
        int operation = (restMethod == 2) ? OfflineOperation.OFFLINE_POST : (restMethod == 3) ? OfflineOperation.OFFLINE_PUT : OfflineOperation.OFFLINE_DELETE;
        OfflineOperation op = new OfflineOperation(resourceObject, ++lastOperationId, operation, policy);
        // The cache gets the object returned by cloneResourceObjectForWrite, while the operation
        // keeps resourceObject for the later send.
        ResourceObject cachedCopy = StorageResourceHelper.cloneResourceObjectForWrite(resourceObject);
        if (restMethod == 2) {
            // For example, path "items" with operation id 3 is cached as "items/offline-3".
            // sendOfflineOperations evicts this placeholder later.
            cachedCopy.setUri(uri + "/offline-" + op.getOperationId());
        }
        cachedCopy.setState(SyncStore.ObjectStateOffline);
        cachedCopy.setLastSyncTime(new Date());
        // An expiry at Long.MAX_VALUE keeps the offline copy from expiring before the write is
        // sent.
        cachedCopy.setNextExpiryAt(new Date(Long.MAX_VALUE));
        SyncStore store = SyncStoreManager.getManager().getSyncStore();
        // An object already cached under that uri, as with a put of a cached object, is updated;
        // otherwise it is created.
        if (store.readResourceObject(cachedCopy.getUri(), cachedCopy.getClass()) != null) {
            store.updateResourceObject(cachedCopy, cachedCopy.getUri());
        } else {
            store.createResourceObject(cachedCopy, cachedCopy.getUri());
        }
        // The list entry and its details are added together inside this synchronized method, so a
        // sender never sees one without the other.
        offlineOperations.add(op);
        offlineOperationDetails.put(op, new Object[] { uri, cachedCopy.getUri(), callback });
    }

    public synchronized List queuedOfflineOperations() {
        // Returns a copy, so callers can walk it without the lock and cannot change the queue.
        return new ArrayList(offlineOperations);
    }

    /**
     * Drops the write and its change to the cache.
     */
    public void cancelOfflineOperation(OfflineOperation op) {
        Object[] details;
        synchronized (this) {
            offlineOperations.remove(op);
            // When the operation is already being sent, its details are gone, nothing is evicted,
            // and the send goes on.
            details = (Object[]) offlineOperationDetails.remove(op);
        }
        if (details != null) {
            try {
                // The eviction runs outside the lock. A store failure is rethrown as an unchecked
                // SyncException.
                SyncStoreManager.getManager().getSyncStore().evictResourceObject((String) details[1]);
            } catch (Exception e) {
                throw new SyncException(e);
            }
        }
    }

    /**
     * Once online, sends the kept writes one after the other, in order; each callback hears its
     * answer. The cached copy of a created object goes once the real one is cached, and that of a
     * refused write goes, so the next read fetches the back end's copy.
     */
    private void sendOfflineOperations() {
        final OfflineOperation op;
        final Object[] details;
        synchronized (this) {
            // Returns when a send is in flight, the queue is empty or the device is offline. Only
            // the thread that sets the flag goes on.
            if (sendingOfflineOperations || offlineOperations.isEmpty() || isOffline()) {
                return;
            }
            sendingOfflineOperations = true;
            // The oldest operation is taken first, so writes reach the back end in the order they
            // were queued.
            op = (OfflineOperation) offlineOperations.remove(0);
            details = (Object[]) offlineOperationDetails.remove(op);
        }
        final String uri = (String) details[0];
        final SynchronizerRequestCallback callback = (SynchronizerRequestCallback) details[2];
        // Turns the offline operation back into the code createWriteProcessor expects: POST to 2,
        // PUT to 3, otherwise 4.
        int restMethod = (op.getOperation() == OfflineOperation.OFFLINE_POST) ? 2 : (op.getOperation() == OfflineOperation.OFFLINE_PUT) ? 3 : 4;
        try {
            AbstractRestProcessor processor = createWriteProcessor(op.getTargetObject(), uri, op.getPolicy(), restMethod);
            processor.setRequestCallback(callback);
            processor.setRestProcessorCallback(new RestProcessorCallback() {
                public void onComplete(Object completedProcessor, RestMethodResult result) throws Exception {
                    // A POST's placeholder copy is always evicted. For other writes the copy is
                    // evicted only on failure, so the next read fetches the back end's version.
                    if (op.getOperation() == OfflineOperation.OFFLINE_POST || isFailure(result)) {
                        SyncStoreManager.getManager().getSyncStore().evictResourceObject((String) details[1]);
                    }
                    deliver(((AbstractRestProcessor) completedProcessor).getRestMethod(), uri, result, callback);
                    // The next queued write starts only after this one has completed and been
                    // delivered.
                    sendNextOfflineOperation();
                }
            });
            processor.execute();
        } catch (Exception e) {
            deliverError(callback, e);
            // A write that could not even be built still reports to its callback, and the queue
            // moves on.
            sendNextOfflineOperation();
        }
    }

    private void sendNextOfflineOperation() {
        synchronized (this) {
            // The flag is cleared before the next attempt. When the device is offline again, the
            // remaining writes wait for a later request.
            sendingOfflineOperations = false;
        }
        sendOfflineOperations();
    }

    public void evictObject(ResourceObject resourceObject) throws Exception {
        // Unlike the other evict methods, this one passes the processor's exception to the caller
        // unwrapped.
        new EvictionProcessor(resourceObject).execute();
    }

    public void evictCollection(ResourceCollection resourceCollection) {
        evict(new EvictionProcessor(resourceCollection));
    }

    public void evictFile(ResourceFile resourceFile) {
        evict(new EvictionProcessor(resourceFile));
    }

    public void evictResource(String uri) {
        evict(new EvictionProcessor(uri));
    }

    public void evictAllExpiredResources() {
        // The no-argument EvictionProcessor is the same eviction that initialize runs at start-up.
        evict(new EvictionProcessor());
    }

    private void evict(EvictionProcessor processor) {
        try {
            processor.execute();
        } catch (Exception e) {
            throw new SyncException(e);
        }
    }

    /**
     * Empties the store and the file cache. Failures are logged, since the cache size watch
     * calls this from its timer.
     */
    public void purge() {
        try {
            SyncStoreManager.getManager().getSyncStore().purge();
            File[] files = new File(SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath()).listFiles();
            // listFiles returns null when the folder does not exist or cannot be listed; the loop
            // then does nothing.
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        } catch (Exception e) {
            if (Logger.isLoaggable(Logger.ERROR)) {
                Logger.error(TAG, "Exception purging the cache", e);
            }
        }
    }

    public synchronized int getCacheHitCount() {
        return cacheHitCount;
    }

    public synchronized int getCacheMissCount() {
        return cacheMissCount;
    }

    /**
     * The counters only grow; nothing in this class resets them.
     */
    public synchronized void incrementCacheHitCount(String path) {
        cacheHitCount++;
    }

    public synchronized void incrementCacheMissCount(String path) {
        cacheMissCount++;
    }

    public void registerResourceObserver(ResourceObserver observer) {
        resourcesObservable.addObserver(observer);
    }

    public void unregisterResourceObserver(ResourceObserver observer) {
        resourcesObservable.deleteObserver(observer);
    }

    public void registerStoreObserver(SyncStoreObserver observer) {
        // Store observers are kept by the store itself, not by resourcesObservable.
        SyncStoreManager.getManager().getSyncStore().addObserver(observer);
    }

    public void unregisterStoreObserver(SyncStoreObserver observer) {
        SyncStoreManager.getManager().getSyncStore().deleteObserver(observer);
    }

    /**
     * The last sync time of the cached object, collection or file at the uri; null when none is
     * cached.
     */
    public Date getLastSyncTime(String uri) {
        SyncStore store = SyncStoreManager.getManager().getSyncStore();
        try {
            SyncResource resource = null;
            // The cached kind decides how the entry is read. An unknown kind leaves the resource
            // null, and so does the result.
            switch (store.getCachedResourceKind(uri)) {
                case ResourceKind.ResourceKindObject:
                    resource = store.readResourceObject(uri);
                    break;
                case ResourceKind.ResourceKindCollection:
                    // A collection is read with JsonResourceObject as its element class.
                    resource = store.readResourceCollection(uri, JsonResourceObject.class, false);
                    break;
                case ResourceKind.ResourceKindFile:
                    resource = store.readFileResource(uri);
                    break;
                default:
                    break;
            }
            return (resource != null) ? resource.getLastSyncTime() : null;
        } catch (Exception e) {
            throw new SyncException(e);
        }
    }

    public SyncPolicy getSyncPolicyForUrl(URL url) {
        // Needs initialize first, since urlPolicyHelper is null until then.
        return urlPolicyHelper.getPolicy(url);
    }

    public SynchronizerSettings getSettings() {
        return settings;
    }

    public boolean isMCSMode() {
        return Platform.getInstance().isInMCSMode();
    }

    public URL getRedirectedUrl(URL url) {
        // Redirect targets are resolved with the sync server URL, which is the base URL when none
        // is set.
        return (urlPolicyHelper != null) ? urlPolicyHelper.getRedirectedUrl(url, settings.getSyncServerURL()) : null;
    }

    /**
     * Fetches every expired object, collection and file again, telling the listener about each,
     * then about the end of the round.
     */
    public void refreshStorage(SyncCacheLifeCycleListener listener) {
        try {
            // Objects are refreshed first, then collections, then files. An exception stops the
            // remaining kinds and is only logged.
            refreshExpiredItems(ResourceKind.ResourceKindObject, listener);
            refreshExpiredItems(ResourceKind.ResourceKindCollection, listener);
            refreshExpiredItems(ResourceKind.ResourceKindFile, listener);
        } catch (Exception e) {
            if (Logger.isLoaggable(Logger.ERROR)) {
                Logger.error(TAG, "Exception refreshing the cache", e);
            }
        }
        if (listener != null) {
            // The listener hears of the end of the round even when the round stopped on an
            // exception.
            listener.onCacheRefreshCompleted();
        }
    }

    /**
     * Pages through the expired items by Pid; Pids are hashes, so the first page starts below all
     * of them.
     */
    private void refreshExpiredItems(int resourceKind, SyncCacheLifeCycleListener listener) throws Exception {
        SyncStore store = SyncStoreManager.getManager().getSyncStore();
        // Each page is asked for from the row id of the last item handled. The loop ends at the
        // first empty page.
        long startRowId = Long.MIN_VALUE;
        SyncStore.ExpiredItem[] items;
        do {
            if (resourceKind == ResourceKind.ResourceKindObject) {
                items = store.loadExpiredObjects(startRowId, REFRESH_PAGE_SIZE);
            } else if (resourceKind == ResourceKind.ResourceKindCollection) {
                items = store.loadExpiredCollections(startRowId, REFRESH_PAGE_SIZE);
            } else {
                items = store.loadExpiredFiles(startRowId, REFRESH_PAGE_SIZE);
            }
            for (int i = 0; i < items.length; i++) {
                // Items are refreshed one at a time, each waiting for its own answer before the
                // next starts.
                refreshExpiredItem(items[i], resourceKind, listener);
                startRowId = items[i].getRowId();
            }
        } while (items.length > 0);
    }

    private void refreshExpiredItem(SyncStore.ExpiredItem item, int resourceKind, SyncCacheLifeCycleListener listener) throws Exception {
        // A one-element array lets the anonymous callback hand back its result. Its monitor lets
        // this thread wait for it.
        final RestMethodResult[] outcome = new RestMethodResult[1];
        // A collection is fetched with its element class; an object or file with its own class
        // type.
        Class objectClass = (resourceKind == ResourceKind.ResourceKindCollection) ? item.getElementClass() : item.getClassType();
        // The refresh uses the policy stored with the expired item, not a new lookup by URL.
        GetProcessor processor = new GetProcessor(identity, objectClass, item.getUri(), item.getPolicy(), resourceKind, settings.isLazyPersistence());
        processor.setRestProcessorCallback(new RestProcessorCallback() {
            public void onComplete(Object completedProcessor, RestMethodResult result) {
                synchronized (outcome) {
                    outcome[0] = result;
                    outcome.notifyAll();
                }
            }
        });
        processor.execute();
        RestMethodResult result;
        synchronized (outcome) {
            // The while loop covers a callback that ran during execute on this thread, in which
            // case there is no wait, and also spurious wakeups. The wait has no time limit.
            while (outcome[0] == null) {
                outcome.wait();
            }
            result = outcome[0];
        }
        if (listener == null) {
            // With no listener the result is dropped once the fetch has finished.
            return;
        }
        if (isFailure(result)) {
            listener.onResourceUpdatedInBackground(item, new SyncError(result.getErrorMessage(), result.getStatusCode(), result.getException()));
        } else {
            // The listener gets the fetched resource, or the expired item itself when the result
            // carries none.
            listener.onResourceRefreshed(result.getResource() != null ? result.getResource() : item);
        }
    }
}
