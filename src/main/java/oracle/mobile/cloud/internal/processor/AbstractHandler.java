package oracle.mobile.cloud.internal.processor;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.rest.RestWorker;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.utils.Constants;

/**
 * Base of the handlers that take the results of a REST operation on one kind of resource, keep the
 * cache in step with them and answer from the cache as the fetch policy allows.
 */
public abstract class AbstractHandler
{
  /** Answers in the format of the ADFbc REST services, marked by the X-Resource-Type header. */
  public static final int ResourceFormat_ADFbc = 1;
  /** Answers in the format of the MCS services. */
  public static final int ResourceFormat_MCS = 2;
  /** Answers enveloped in body, headers and links, read by StorageResourceHelper. */
  public static final int ResourceFormat_Envelope = 3;

  private Identity identity;
  private String path;
  private SyncPolicy policy;
  private int method;

  /**
   * The store generation at construction; a later one means the store was purged meanwhile.
   */
  private int dbGeneration;

  private SyncResource cachedResource = null;
  private boolean cachedResourceLoaded = false;

  /**
   * The answer being handled, set by the processor before it is parsed.
   */
  Response response = null;

  public AbstractHandler(Identity identity, String path, SyncPolicy policy, int restMethod)
  {
    this.identity = identity;
    this.path = path;
    this.policy = policy;
    this.method = restMethod;
    this.dbGeneration = SyncStore.getDBGeneration();
  }

  public Identity getIdentity()
  {
    return identity;
  }

  public String getPath()
  {
    return path;
  }

  public SyncPolicy getPolicy()
  {
    return policy;
  }

  public int getMethod()
  {
    return method;
  }

  public int getDBGeneration()
  {
    return dbGeneration;
  }

  /**
   * Loads the cached resource on the first call; later calls return the same one.
   */
  public SyncResource getCachedResource() throws Exception
  {
    if (!cachedResourceLoaded)
    {
      cachedResource = loadCachedResource();
      cachedResourceLoaded = true;
    }
    return cachedResource;
  }

  /**
   * Answers from the cache as the fetch policy says, or returns null when the request must go to
   * the network. A cache miss of a cache-only request is an empty 200.
   */
  public RestMethodResult serviceFromCache() throws Exception
  {
    SyncResource cached = getCachedResource();
    switch (policy.getFetchPolicy())
    {
      case SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE:
        return new RestMethodResult(Constants.REQUEST_SUCCESS_CODE, cached);
      case SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE:
        return RestWorker.getWorker().getIsOffline() ? new RestMethodResult(Constants.REQUEST_SUCCESS_CODE, cached) : null;
      case SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY:
        if (cached != null && (cached.getNextExpiryAt() == null || cached.getNextExpiryAt().after(new Date())))
        {
          return new RestMethodResult(Constants.REQUEST_SUCCESS_CODE, cached);
        }
        return null;
      case SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH:
        if (cached != null)
        {
          // Due now, so the next periodic refresh fetches it again.
          SyncResource due = cloneForWrite(cached);
          due.setNextExpiryAt(new Date());
          updateCachedMetaData(due);
        }
        return cached != null ? new RestMethodResult(Constants.REQUEST_SUCCESS_CODE, cached) : null;
      case SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS:
      case SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH:
        return cached != null ? new RestMethodResult(Constants.REQUEST_SUCCESS_CODE, cached) : null;
      default:
        return null;
    }
  }

  private static SyncResource cloneForWrite(SyncResource resource) throws Exception
  {
    if (resource instanceof ResourceObject)
    {
      return ((ResourceObject) resource).cloneForWrite();
    }
    if (resource instanceof ResourceCollection)
    {
      return ((ResourceCollection) resource).cloneForWrite();
    }
    return ((ResourceFile) resource).cloneForWrite();
  }

  /**
   * Writes the policy onto the resource: the last sync time, the expiration and eviction policies,
   * the next expiry and the normal state. Expire-after resources expire that many seconds after
   * the date; the others only through the store's start-up expiry, so their next expiry lies at
   * the end of time.
   */
  protected void applyPolicyToResource(SyncResource resource, Response response, Date date) throws Exception
  {
    Date nextExpiryAt = new Date(Long.MAX_VALUE);
    if (policy.getExpirationPolicy() == SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER)
    {
      nextExpiryAt = new Date(date.getTime() + 1000L * policy.getExpireAfter());
    }
    synchronized (resource)
    {
      StorageResourceHelper.setReadonly(resource, false);
      resource.setLastSyncTime(date);
      resource.setExpirationPolicy(policy.getExpirationPolicy());
      resource.setEvictionPolicy(policy.getEvictionPolicy());
      resource.setExpireAfter(policy.getExpireAfter());
      resource.setNextExpiryAt(nextExpiryAt);
      resource.setState(SyncStore.ObjectStateNormal);
      StorageResourceHelper.setReadonly(resource, true);
    }
  }

  /**
   * The first value of the named header, the name matched ignoring case; null when absent.
   */
  protected static String getHeaderValue(Response response, String name)
  {
    Map headers = response.getHeaders();
    if (headers == null)
    {
      return null;
    }
    Iterator iter = headers.keySet().iterator();
    while (iter.hasNext())
    {
      String header = (String) iter.next();
      if (header != null && header.equalsIgnoreCase(name))
      {
        Object value = headers.get(header);
        if (value instanceof List)
        {
          return ((List) value).isEmpty() ? null : (String) ((List) value).get(0);
        }
        return (String) value;
      }
    }
    return null;
  }

  protected int getResourceFormat()
  {
    if (SynchronizerWorkerManager.getManager().getSynchronizerWorker().isMCSMode())
    {
      return ResourceFormat_MCS;
    }
    if (response != null && getHeaderValue(response, "X-Resource-Type") != null)
    {
      return ResourceFormat_ADFbc;
    }
    return ResourceFormat_Envelope;
  }

  /**
   * Path of the file an answer of this content type is saved in; only file handlers have one.
   */
  public String getFileStoragePath(String contentType)
  {
    return null;
  }

  protected abstract SyncResource loadCachedResource() throws Exception;

  public abstract void onRequestComplete(RestMethodResult result, Response response) throws Exception;

  public abstract SyncResource parseResponse(Response response) throws Exception;

  protected abstract void updateCachedMetaData(SyncResource resource) throws Exception;
}
