/*
 * Writes a collection that came from the server into the sync store on a background thread.
 * enqueue hands execute to the single store writer that WriteFileToStoreProcessor also uses, so
 * file and collection writes run in the order they were queued. Once execute has run, whether it
 * wrote, returned early or threw, the path is removed from CollectionHandler's pending
 * collections. execute writes nothing if the database generation changed after the handler's
 * request. Otherwise it clears the stored collection, writes each member that is not a tombstone,
 * and writes the collection row last.
 */
package oracle.mobile.cloud.internal.processor;

import java.util.Date;
import java.util.List;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.Scheduler;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Writes a collection that came from the server into the store in the background (lazy
 * persistence). Until it is written, the collection handler serves it as a pending collection.
 */
public final class WriteCollectionToStoreProcessor extends AbstractProcessor
{
  /** The name of this class. */
  private static String TAG = WriteCollectionToStoreProcessor.class.getName().substring(WriteCollectionToStoreProcessor.class.getPackage().getName().length() + 1);

  /**
   * One thread, so the writes reach the store in the order they were queued.
   */
  static final Scheduler storeWriter = new Scheduler("Store Write Thread");

  private ResourceCollection collection;
  private String baseURL;
  private Class objectClass;
  private Date date;
  private String path;
  private Response response;
  private CollectionHandler handler;
  /**
   * When true, the members in collection.getObjects() are not used; execute parses them again from
   * the collection's raw response bytes.
   */
  private boolean needsLazyDeserialization;

  public WriteCollectionToStoreProcessor(ResourceCollection collection, String baseURL, Class objectClass, Date date, String path, Response response,
                                         CollectionHandler handler, boolean needsLazyDeserialization)
  {
    this.collection = collection;
    this.baseURL = baseURL;
    this.objectClass = objectClass;
    this.date = date;
    this.path = path;
    this.response = response;
    this.handler = handler;
    this.needsLazyDeserialization = needsLazyDeserialization;
  }

  /**
   * Queues the write on the background store writer.
   */
  public void enqueue()
  {
    storeWriter.schedule(new Runnable()
    {
      public void run()
      {
        try
        {
          execute();
        }
        catch (Exception e)
        {
          // The work runs on the scheduler's thread with no caller waiting, so a failure can only
          // be logged.
          if (Logger.isLoaggable(Logger.ERROR))
          {
            Logger.error(TAG, "Exception writing the collection " + path + " to the store", e);
          }
        }
        finally
        {
          // This is in finally, so the pending entry is removed after a success, a logged
          // exception or the generation check's early return alike.
          CollectionHandler.removePendingCollection(path);
        }
      }
    });
  }

  /**
   * Replaces the stored members of the collection with its objects (parsed from the raw answer
   * when asked), then creates or updates the collection itself.
   */
  public void execute() throws Exception
  {
    SyncStore store = SyncStoreManager.getManager().getSyncStore();
    // A purge or generation change after the request means this answer no longer belongs in the
    // store, so nothing is written.
    if (SyncStore.isDBGenerationChanged(handler.getDBGeneration()))
    {
      return;
    }
    List objects = collection.getObjects();
    if (needsLazyDeserialization)
    {
      // The raw bytes are decoded as UTF-8 and parsed with the collection's own ETag, entries
      // property name and response headers.
      JSONObject json = (JSONObject) new JSONTokener(new String(collection.getResponseData(), "UTF-8")).nextValue();
      objects = StorageResourceHelper.createResourceCollectionFromJSon(baseURL, ResourceCollection.class, objectClass, json, path, date,
                                                                       collection.getETag(), collection.getEntriesPropertyName(),
                                                                       response.getHeaders(), response).getObjects();
    }

    // An existing collection is emptied before its members are written, so a member missing from
    // the new answer is no longer part of it.
    ResourceCollection cachedCollection = store.readResourceCollection(path, objectClass, false);
    if (cachedCollection != null)
    {
      store.clearResourceCollection(path);
    }
    for (int i = 0; i < objects.size(); i++)
    {
      ResourceObject object = (ResourceObject) objects.get(i);
      // Tombstones are skipped; since the collection was cleared, a deleted member simply stays
      // out of it.
      if (object.isTombstone())
      {
        continue;
      }
      handler.applyPolicyToResource(object, response, date);
      // Each member is stored under its own URI and linked to the collection path; a lookup by
      // objectClass decides between update and create.
      if (store.readResourceObject(object.getUri(), objectClass) != null)
      {
        store.updateResourceObject(object, object.getUri(), path);
      }
      else
      {
        store.createResourceObject(object, object.getUri(), path);
      }
    }

    // The collection row is written only after all of its members.
    handler.applyPolicyToResource(collection, response, date);
    if (cachedCollection != null)
    {
      store.updateResourceCollection(collection);
      // If the new row names another cache file, the old one is deleted. For example, an old file
      // A and a new file B delete A; an equal path or no old path deletes nothing.
      if (cachedCollection.getCacheFilePath() != null && !cachedCollection.getCacheFilePath().equals(collection.getCacheFilePath()))
      {
        CollectionHandler.deleteCachedCollectionFile(cachedCollection);
      }
    }
    else
    {
      store.createResourceCollection(collection);
    }
  }
}
