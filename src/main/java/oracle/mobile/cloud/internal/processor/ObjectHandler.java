package oracle.mobile.cloud.internal.processor;

import java.util.Date;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.internal.utils.Constants;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles single resource objects: parses the server's answer into an object of the handler's
 * class, and creates, updates or removes the cached object to match the response status.
 */
public final class ObjectHandler extends AbstractHandler
{
  /** The name of this class. */
  private static String TAG = ObjectHandler.class.getName().substring(ObjectHandler.class.getPackage().getName().length() + 1);

  /**
   * Class of the object; cached objects are read back as this type.
   */
  private Class objectClass;

  public ObjectHandler(Identity identity, Class objectClass, String path, SyncPolicy policy, int restMethod)
  {
    super(identity, path, policy, restMethod);
    this.objectClass = objectClass;
  }

  @Override
  protected SyncResource loadCachedResource() throws Exception
  {
    return SyncStoreManager.getManager().getSyncStore().readResourceObject(getPath(), objectClass);
  }

  @Override
  public void onRequestComplete(RestMethodResult result, Response response) throws Exception
  {
    if (SyncStore.isDBGenerationChanged(getDBGeneration()))
    {
      if (Logger.isLoaggable(Logger.INFO))
      {
        Logger.info(TAG, "Database generation changed OR database purged after your request. Your request's response is discarded.");
      }
      result.setException(new SyncException("Database generation changed OR database purged after your request. Your request's response is discarded."));
      return;
    }

    SyncStore store = SyncStoreManager.getManager().getSyncStore();
    ResourceObject cachedObject = store.readResourceObject(getPath(), objectClass);
    result.setNewLocalEntry(cachedObject == null);

    if (result.getStatusCode() == Constants.NOT_MODIFIED)
    {
      // Not modified: the cached object gets the latest policy and is returned as a 200.
      if (cachedObject != null)
      {
        if (!getPolicy().getNoCache())
        {
          ResourceObject clonedObject = cachedObject.cloneForWrite();
          applyPolicyToResource(clonedObject, response, new Date());
          store.updateResourceObject(clonedObject, getPath());
        }
        result.setStatusCode(Constants.REQUEST_SUCCESS_CODE);
        result.setResource(cachedObject);
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
      }
    }
    else if ((result.getStatusCode() == Constants.NOT_FOUND && cachedObject != null) || (getMethod() == 4 && (result.getStatusCode() == Constants.REQUEST_SUCCESS_CODE || result.getStatusCode() == Constants.DELETED)))
    {
      // Gone from the server, or deleted: it leaves every collection that held it too.
      store.evictResourceObject(getPath());
    }
    else if (result.getStatusCode() == Constants.REQUEST_SUCCESS_CODE || result.getStatusCode() == Constants.CREATED)
    {
      ResourceObject serverObject = (ResourceObject) result.getResource();
      if (serverObject != null && serverObject.isTombstone())
      {
        // As in a collection, a tombstone is never cached: the object is gone from the server.
        if (cachedObject != null)
        {
          store.evictResourceObject(getPath());
        }
      }
      else if (serverObject != null && !getPolicy().getNoCache())
      {
        applyPolicyToResource(serverObject, response, new Date());
        // A created object is cached under its Location, any other under the request path.
        String alias = (getMethod() == 2) ? serverObject.getUri() : getPath();
        if (store.readResourceObject(serverObject.getUri(), serverObject.getClass()) != null)
        {
          store.updateResourceObject(serverObject, alias);
        }
        else
        {
          // Cached before as another class: that copy goes first.
          if (store.readResourceObject(serverObject.getUri()) != null)
          {
            store.evictResourceObject(serverObject.getUri());
          }
          store.createResourceObject(serverObject, alias);
        }
      }
      SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
    }
  }

  @Override
  public SyncResource parseResponse(Response response) throws Exception
  {
    JSONObject json = (JSONObject) new JSONTokener(response.getResponseString()).nextValue();
    return StorageResourceHelper.createResourceObjectFromJSon(getIdentity().getBaseURL(), objectClass, json, new Date(), response);
  }

  @Override
  protected void updateCachedMetaData(SyncResource resource) throws Exception
  {
    SyncStoreManager.getManager().getSyncStore().updateResourceObject((ResourceObject) resource, getPath());
  }
}
