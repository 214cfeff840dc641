package oracle.mobile.cloud.internal.processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceByteArrayInputStream;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncFileEncryption;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.internal.utils.Constants;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * <p>
 * CollectionHandler is a handler for resource collections. It takes the results of a REST operation on a collection and processes them
 * before returning them to the rest of the system. It is also responsible for getting the cached collection for the current path.
 * <br>
 * The common actions that this handler takes:
 * <p> 
 * <ul>
 * <li> loading a cached collection from pending writes or from the sync store.
 * <li> applying a sync policy to the server's response and to the cached collection.
 * <li> updating, clearing or deleting the cached collection according to the response status.
 * <li> writing the collection's raw response data to a cache file.
 * <li> parsing the server response into a ResourceCollection.
 * </ul>
 * The TAG component is used by logger. This component can be filtered using "CollectionHandler" as filter 
 * string when querying the informational messages reported in the log. 
 * 
 * @see GetProcessor
 * @see AbstractHandler
 * */
public final class CollectionHandler extends AbstractHandler
{
  /** The name of this class. */
  private static String TAG = CollectionHandler.class.getName().substring(GetProcessor.class.getPackage()
    .getName()
    .length() + 1);

  /**
   * Element class for the collection's objects; passed to every store read so cached objects come
   * back as this type.
   */
  private Class objectClass;

  private boolean lazyLoad;

  /**
   * Cache file path chosen once in the constructor; every 200 response handled by this instance
   * writes to this same path.
   */
  private String fileStoragePath;

  /**
   * Set to true only by parseResponse in compatibility mode and never reset, so it stays true for
   * the rest of this handler's life. It is passed on to WriteCollectionToStoreProcessor.
   */
  private boolean collectionNeedsLazyDeserialization = false;

  /**
   * Static and filled on first use, so the folder is looked up once and then shared by every
   * CollectionHandler.
   */
  private static String fileStorageFolderPath = null;

  /**
   * Shared by all handlers and keyed by resource path. Holds collections queued for an
   * asynchronous store write until removePendingCollection drops them. Every access locks on the
   * map itself.
   */
  private static HashMap pendingCollectionWrites = new HashMap();

  /**
   * Constructs a new CollectionHandler instance.
   * 
   * @see AbstractHandler
   * 
   * @param identity
   *          the identity of the current user.
   * @param objectClass
   *          the class of the objects within the collection.
   * @param resourceFullPath
   *          the full path to the resource.
   * @param policy
   *          the sync policy that this handler applies on a given resource.
   * @param restMethod
   *          the REST method that this handler operates on.
   * @param lazyLoad
   *          whether the collection is written to the store asynchronously.
   * @throws IOException
   *           if the folder for the cached collection file could not be created.
   */
  public CollectionHandler(Identity identity, Class objectClass, String resourceFullPath, SyncPolicy policy, int restMethod, boolean lazyLoad) throws IOException
  {
    super(identity, resourceFullPath, policy, restMethod);
    this.objectClass = objectClass;

    // Runs at construction, so a cache folder that cannot be created fails the constructor with an
    // IOException before any request is made. The path is only reserved by name; no file is
    // created here.
    this.fileStoragePath = this.getPathForCachedFile();
    this.lazyLoad = lazyLoad;
  }

  /**
   * <p>
   * This method is responsible for loading a ResourceCollection instance from the cache. A collection that is still pending to be written
   * to the store is returned first. Otherwise the stored collection's meta-data is read; if its backing file is missing, the collection
   * is read again with its objects populated.
   * </p>
   * 
   * @return the cached ResourceCollection, or null if none is cached.
   * @throws Exception
   *           if anything bad happened during acquiring the resource from the store.
   */
  protected SyncResource loadCachedResource() throws Exception
  {
    ResourceCollection cachedCollection = null;

    // try to get the collection from the dictionary before going to the store.
    synchronized (pendingCollectionWrites)
    {
      // The pending map is checked first because a queued collection may not be in the store yet.
      // While an entry is present, it wins over whatever the store holds.
      if (pendingCollectionWrites.containsKey(this.getPath()))
      {
        cachedCollection = (ResourceCollection) pendingCollectionWrites.get(this.getPath());
      }
    }

    if (cachedCollection == null)
    {
      // The first read fetches metadata only. The costlier read that populates objects happens
      // only when no usable cache file exists.
      cachedCollection = SyncStoreManager.getManager()
        .getSyncStore()
        .readResourceCollection(this.getPath(), objectClass, /* populateObjects */ false);

      if (cachedCollection != null)
      {
        String filePath = cachedCollection.getCacheFilePath();
        if (filePath == null || (!new File(filePath).exists()))
        { // if the collection doesn't have a cached file, or the cached file isn't available for anyone,
          // then try to get it from the store again, but get the collection's objects and populate the file.
          cachedCollection = SyncStoreManager.getManager()
            .getSyncStore()
            .readResourceCollection(this.getPath(), objectClass, /* populateObjects */ true);
        }
      }
    }

    return cachedCollection;
  }

  /**
   * This hook method is invoked after the REST method call is complete.
   * The following is done in this method:
   * <p>
   * <ul>
   * <li>the response is discarded if the sync store's generation changed during the request.
   * <li>the new local entry flag is set depending on whether the collection is already cached.
   * <li>on a not modified response, the policy is applied to the cached collection, which is returned with status 200.
   * <li>on a not found response, the cached collection and its file are removed.
   * <li>on an OK response, the cache is updated with the server's collection unless the policy forbids caching.
   * </ul>
   * </p>
   * 
   * @param restMethodResult
   *          the output of the REST method that returns an execution result out of a remote endpoint calls.
   * @param response
   *          the response to a HTTP request.
   * 
   * @throws Exception
   *           if anything goes wrong during updating the cache, retrieving the REST response string, parsing the result, getting the cached
   *           resource.
   */
  @Override
  public void onRequestComplete(RestMethodResult restMethodResult, Response response) throws Exception
  {
    // When the generation changed, a SyncException is thrown, so the processor answers with a
    // result carrying it and the steps below do not run.
    if (SyncStore.isDBGenerationChanged(getDBGeneration()))
    {
      // if db generation changed, then the sql store has been deleted, don't do anything with this response, only report back "error" and don't touch
      // DB.
      if (Logger.isLoaggable(Logger.INFO))
      {
        Logger.info(TAG, "Database generation changed OR database purged after your request. Your request's response is discarded.");
      }
      throw new SyncException("Database generation changed OR database purged after your request. Your request's response is discarded.");
    }

    // Metadata-only read. It decides the new-local-entry flag and is the collection that the 304
    // and 404 branches act on.
    ResourceCollection cachedCollection = SyncStoreManager.getManager()
      .getSyncStore()
      .readResourceCollection(this.getPath(), objectClass, /* populateObjects */ false);

    // newLocalEntry is true iff the rest resource isn't cached
    if (cachedCollection != null)
    {
      restMethodResult.setNewLocalEntry(false);
    }
    else
    {
      restMethodResult.setNewLocalEntry(true);
    }

    if (restMethodResult.getStatusCode() == Constants.NOT_MODIFIED)
    {
      // The cached response hasn't changed, so the latest policy is applied to the cached collection and it is returned.
      // If nothing is stored, the collection still waiting for its store write is returned; with none, the 304 response is
      // delivered as it is.

      if (cachedCollection != null)
      {
        // If there's already a resource in the cache.
        if (!this.getPolicy().getNoCache())
        {
          // The local timestamp is used as the last sync time.
          Date atime = new Date();
          // update the cached resource with the new policy
          ResourceCollection clonedCollection = cachedCollection.cloneForWrite();
          // Only the clone gets the new policy and is written back; cachedCollection itself is not
          // modified here.
          applyPolicyToResource(clonedCollection, response, atime);
          SyncStoreManager.getManager().getSyncStore().updateResourceCollection(clonedCollection);
        }
        // A null or empty file path means no serialized copy exists, so the objects are loaded
        // from the store instead.
        if (cachedCollection.getCacheFilePath() == null || cachedCollection.getCacheFilePath().length() == 0)
        {
          // If the serialized file doesn't exist, read the collection again with its objects populated.
          cachedCollection = SyncStoreManager.getManager().getSyncStore().
                             readResourceCollection(this.getPath(), objectClass, /* populateObjects */ true);
        }

        // update the restMethodResult status to 200 and set its resource with the modified cachedResource with the new policy.
        restMethodResult.setStatusCode(Constants.REQUEST_SUCCESS_CODE);
        // A 304 with a cached collection is delivered as a 200 carrying the cached data. A 304
        // with nothing cached or pending keeps its 304 status.
        restMethodResult.setResource(cachedCollection);
        // Record the cache miss for this path with the synchronizer worker
        SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(this.getPath());
      }
      else
      {
        // The ETag sent may be that of a collection whose store write has not run yet.
        cachedCollection = (ResourceCollection) loadCachedResource();
        if (cachedCollection != null)
        {
          restMethodResult.setStatusCode(Constants.REQUEST_SUCCESS_CODE);
          restMethodResult.setResource(cachedCollection);
          SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(this.getPath());
        }
      }
    }
    else if (restMethodResult.getStatusCode() == Constants.NOT_FOUND)
    {
      // The file is removed before the store row. deleteCachedCollectionFile does nothing when
      // cachedCollection is null.
      CollectionHandler.deleteCachedCollectionFile(cachedCollection);
      SyncStoreManager.getManager().getSyncStore().deleteResourceCollection(this.getPath());
    }
    else if (restMethodResult.getStatusCode() == Constants.REQUEST_SUCCESS_CODE)
    {
      // The cached response has changed.

      // A no-cache request isn't stored in the cache.
      if (!this.getPolicy().getNoCache())
      {
        // If the result carries no collection, nothing is cached, but the cache miss below is
        // still counted.
        ResourceCollection httpServerCollection = (ResourceCollection) restMethodResult.getResource();
        if (httpServerCollection != null)
        {
          Date atime = new Date();
          boolean hasTombstoneSupport = false; // tombstone support is not detected; it is assumed to be absent
          boolean isNewEntry          = false;

          // With lazyLoad the store is not read again: cachedCollection keeps the value read above
          // and isNewEntry stays false.
          if (!lazyLoad)
          {
            cachedCollection = SyncStoreManager.getManager()
              .getSyncStore()
              .readResourceCollection(this.getPath(), objectClass, /* populateObjects */ false);
            // An entry counts as new when nothing is cached or the cached copy has no ETag.
            isNewEntry = (cachedCollection == null || cachedCollection.getETag() == null || cachedCollection.getETag().length() == 0);
          }

          if (hasTombstoneSupport && !isNewEntry)
          {
            // if there's tombstone support, then update the existing cached elements, as well as delete the tombstones
            // - e.g. a[1, 2] became b[1', 2] => that gets sent back as [1', 2, 1tombstone]
            //        in this case, we need to remove 1, then insert 2 back (and leave 1' in the cache)
            List<ResourceObject> objects = httpServerCollection.getObjects();
            for (int j = 0; j < objects.size(); j++)
            {
              ResourceObject curResource = objects.get(j);
              if (curResource.isTombstone())
              {
                // this is a tombstone, only need to delete the corresponding cached resource, not store it in cache
                SyncStoreManager.getManager().getSyncStore().deleteResourceObject(curResource.getUri(), this.getPath());
              }
              else
              {
                ResourceObject cachedResource = SyncStoreManager.getManager().getSyncStore().readResourceObject(curResource.getUri(), objectClass);
                if (cachedResource != null)
                {
                  // update cache entry
                  this.applyPolicyToResource(curResource, response, atime);
                  SyncStoreManager.getManager().getSyncStore().updateResourceObject(curResource, curResource.getUri(), this.getPath());
                }
                else
                {
                  // cache new entry
                  this.applyPolicyToResource(curResource, response, atime);
                  SyncStoreManager.getManager().getSyncStore().createResourceObject(curResource, curResource.getUri(), this.getPath());
                }
              }
            }
          }
          else
          {
            // No tombstone support, then we need to update/delete/InsertIfNew the cache

            if (!lazyLoad)
            {
              // The old items are cleared first so that entries the server no longer returns do
              // not remain attached to this path.
              if (cachedCollection != null)
              {
                // Update the database with the new collection that came from the server
                // - simply erase the old collection from the db
                SyncStoreManager.getManager().getSyncStore().clearResourceCollection(this.getPath());
              }

              // We need to update the cache with the new values of the items within the collection
              List<ResourceObject> objects = httpServerCollection.getObjects();
              for (int j = 0; j < objects.size(); j++)
              {
                ResourceObject curResource = objects.get(j);
                // Tombstones are skipped here; the old items were already removed by the clear
                // above.
                if (!curResource.isTombstone())
                {
                  // The policy is applied before the object is written, so the stored copy carries
                  // it.
                  this.applyPolicyToResource(curResource, response, atime);
                  // update or cache latest collection entry in its own table.
                  ResourceObject cachedResource = SyncStoreManager.getManager().getSyncStore().readResourceObject(curResource.getUri(), objectClass);

                  if (cachedResource != null)
                  {
                    // update cache entry
                    SyncStoreManager.getManager().getSyncStore().updateResourceObject(curResource, curResource.getUri(), this.getPath());
                  }
                  else
                  {
                    // cache new entry
                    SyncStoreManager.getManager().getSyncStore().createResourceObject(curResource, curResource.getUri(), this.getPath());
                  }
                }
              }
            }

            // cache the json version of the entry
            OutputStream os = null;
            InputStream is = null;
            try
            {
              // FileOutputStream truncates any existing file at this path, so a second 200
              // replaces the earlier bytes.
              os = new FileOutputStream(fileStoragePath);
              is = httpServerCollection.getDataStream();

              // The cast requires getDataStream to return a ResourceByteArrayInputStream; any
              // other stream type throws ClassCastException here.
              byte[] byteArray = ((ResourceByteArrayInputStream) is).getBuffer();

              os.write(byteArray);
              os.flush();
            }
            finally
            {
              // make sure that things close correctly.
              if (os != null)
              {
                os.close();
              }

              if (is != null)
              {
                is.close();
              }
            }
            // Encrypted like a downloaded file when the settings say so: getDataStream decrypts it.
            SyncFileEncryption.encryptFile(fileStoragePath, null);
            // The path is recorded only after the write and close succeed. If the write throws,
            // the collection keeps its previous path.
            httpServerCollection.setCacheFilePath(fileStoragePath);
            if (Logger.isLoaggable(Logger.DEBUG))
            {
              Logger.debug(TAG, "Collection cached in file: " + fileStoragePath);
            }

            if (lazyLoad)
            {
              if (Logger.isLoaggable(Logger.DEBUG))
              {
                Logger.debug(TAG, "Asynchrnously updating SQL...");
              }
              // enqueue an item to write the collection asynch to sql
              WriteCollectionToStoreProcessor writeToSql =
                new WriteCollectionToStoreProcessor(httpServerCollection, this.getIdentity().getBaseURL(), objectClass, atime, this.getPath(), response,
                                                    this, collectionNeedsLazyDeserialization);
              // The collection is registered as pending before it is queued, so the write cannot
              // end before it is registered. From then on, loadCachedResource returns this
              // instance until removePendingCollection is called for the path.
              synchronized (pendingCollectionWrites)
              {
                pendingCollectionWrites.put(this.getPath(), httpServerCollection);
              }
              writeToSql.enqueue();
            }
          }
          // apply policy to httpServerCollection
          applyPolicyToResource(httpServerCollection, response, atime);
          // With lazyLoad this handler writes no collection metadata itself; the write is left to
          // the queued WriteCollectionToStoreProcessor. Without lazyLoad, the metadata is updated
          // before the old file is deleted, and the old file is the one recorded in the earlier
          // read.
          if (!lazyLoad)
          {
            // Finally fill out the rest method result with the new collection.
            if (cachedCollection != null)
            {
              // Update the database with the new collection that came from the server
              // - Update the collection's Meta Data table.
              SyncStoreManager.getManager().getSyncStore().updateResourceCollection(httpServerCollection);
              // get rid of the old collection's JSON file
              deleteCachedCollectionFile(cachedCollection);
            }
            else
            {
              // Insert the collection in the database
              SyncStoreManager.getManager().getSyncStore().createResourceCollection(httpServerCollection);
            }

            // Both flags are checked again because the store rebuild is needed only when the
            // tombstone path was taken above.
            if (hasTombstoneSupport && !isNewEntry)
            {
              // Because the collection might be missing some items (tombstone'd records), we cannot just take the httpServerCollection as the new
              // httpServerCollection.
              // We need to rebuild the collection from the store.
              cachedCollection = SyncStoreManager.getManager()
                .getSyncStore()
                .readResourceCollection(this.getPath(), objectClass, /* populateObjects */ true);
              restMethodResult.setStatusCode(Constants.REQUEST_SUCCESS_CODE);
              restMethodResult.setResource(cachedCollection);
            }
          }
        }
      }
      // Record the cache miss for this path with the synchronizer worker
      SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(this.getPath());
    }
  }

  /**
   * Removing a path that is not pending has no effect.
   */
  public static void removePendingCollection(String path)
  {
    synchronized (pendingCollectionWrites)
    {
      pendingCollectionWrites.remove(path);
    }
  }

  /**
   * Removes the given cached collection file from the cache, if the file is already existing.
   * The cached collection file path is taken from the cachedCollection parameter.
   * 
   * @param oldCachedCollection
   *          The collection that has a non-null cache file path.
   */
  public static void deleteCachedCollectionFile(ResourceCollection oldCachedCollection)
  {
    // A null collection or a null path is ignored. A failed delete is only logged, never thrown.
    if (oldCachedCollection != null && oldCachedCollection.getCacheFilePath() != null)
    {
      File f = new File(oldCachedCollection.getCacheFilePath());
      if (f.delete())
      {
        if (Logger.isLoaggable(Logger.DEBUG))
        {
          Logger.debug(TAG, "Deleted cached collection in " + f.getName());
        }
      }
      else
      {
        if (Logger.isLoaggable(Logger.ERROR))
        {
          Logger.error(TAG, "Cached collection in " + f.getName() + " couldn't be deleted!");
        }
      }
    }
  }

  /**
   * <p>
   * This method parses the given response and creates a ResourceCollection object with the proper metadata for caching.
   * It creates a ResourceCollection, looks at the response X-Sync-Collection-Entries-Name header to have a json pointer for a list of objects
   * in the payload.
   * </p>
   * <p>
   * This method's main role is to compose and create a resourceCollection object before caching it.
   * </p>
   * 
   * @param response
   *          the response returned after contacting the server.
   * @return the newly created ResourceCollection object.
   * @throws Exception only if anything bad happened during parsing the JSON in the response, distributing the response headers among the object
   *           properties, or constructing a new ResourceCollection object from the parsed JSON response.
   */
  public SyncResource parseResponse(Response response) throws Exception
  {
    ResourceCollection retCollection = null;
    byte[] responseData = response.getResponseData();
    
    // Compatibility mode needs lazyLoad, an element class of exactly JsonResourceObject (a
    // subclass does not match), and the matching resource format.
    boolean isAdfbcInCompatibilityMode = (lazyLoad && this.objectClass == JsonResourceObject.class
                                          && this.getResourceFormat() == ResourceFormat_ADFbc);
    boolean isMCSInCompatibilityMode = (lazyLoad && this.objectClass == JsonResourceObject.class
                                        && this.getResourceFormat() == ResourceFormat_MCS);
                                          
    // The body is not parsed here; the collection holds only the raw bytes and header metadata,
    // with no objects.
    if (isAdfbcInCompatibilityMode || isMCSInCompatibilityMode)
    {
      // in the case of an ADFbc or MCS collection with JsonResourceObject, don't parse the json, just store the raw bytes, create empty collection
      retCollection = new ResourceCollection();
      retCollection.setLastSyncTime(new Date());
      retCollection.setETag(getHeaderValue(response, "ETag"));
      retCollection.setUri(this.getPath());
      retCollection.setElementType(this.objectClass.getName());
      retCollection.setEntriesPropertyName(getHeaderValue(response, "X-Sync-Collection-Entries-Name"));

      retCollection.setResponseData(responseData);

      collectionNeedsLazyDeserialization = true;
    }
    else
    {
      String responseBody = response.getResponseString();
      // Starting from the jsonObjRetval, we create a ResourceCollection collection object.
      JSONObject jsonObjRetval = (JSONObject) (new JSONTokener(responseBody)).nextValue();
      retCollection = StorageResourceHelper.createResourceCollectionFromJSon(this.getIdentity().getBaseURL(),
                                                                             ResourceCollection.class,
                                                                             this.objectClass, jsonObjRetval,
                                                                             this.getPath(), new Date(),
                                                                             // etag for the collection
                                                                             getHeaderValue(response, "ETag"),
                                                                             // pointer to elements within json of resource object
                                                                             getHeaderValue(response, "X-Sync-Collection-Entries-Name"),
                                                                             // response headers
                                                                             response.getHeaders(),
                                                                             response);

      // For these two formats the raw bytes are kept alongside the parsed objects.
      if (this.getResourceFormat() == ResourceFormat_ADFbc || this.getResourceFormat() == ResourceFormat_MCS)
      {
        retCollection.setResponseData(responseData);
      }
    }
    return retCollection;

  }

  /**
   * <p>
   * Returns a path for a new cached collection file, named after the platform's unique id, inside the file cache folder.
   * The folder is created if it doesn't exist. If the path is already taken, a counter is appended to the name.
   * </p>
   * 
   * @return a unique path for a json file.
   * @throws IOException
   *           if the file cache folder could not be created.
   */
  private String getPathForCachedFile() throws IOException
  {
    if (fileStorageFolderPath == null)
    {
      fileStorageFolderPath = SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath();
    }

    File syncCollectionFileFolder = new File(fileStorageFolderPath);
    if (!syncCollectionFileFolder.isDirectory())
    {
      // The return value of mkdirs is ignored; the isDirectory check below decides whether the
      // folder is usable.
      syncCollectionFileFolder.mkdirs();
    }

    if (!syncCollectionFileFolder.isDirectory())
    {
      // the directory could not be created?!
      if (Logger.isLoaggable(Logger.ERROR))
      {
        Logger.error(TAG, "Unable to create the SyncFileFolder in " + fileStorageFolderPath);
      }
      throw new IOException("Unable to create the SyncFileFolder in " + fileStorageFolderPath);
    }

    String uniqueID = Platform.getInstance().getUniqueId();
    String retval;
    if (fileStorageFolderPath.endsWith("/"))
    {
      retval = fileStorageFolderPath + uniqueID + ".json";
    }
    else
    {
      retval = fileStorageFolderPath + "/" + uniqueID + ".json";
    }

    // Example: folder "/cache" and id "abc" give "/cache/abc.json"; if that exists,
    // "/cache/abc1.json", then "/cache/abc2.json", and so on. The counter is appended to the id
    // with no separator.
    if (!(new File(retval)).exists())
    {
      return retval;
    }
    else
    {
      // append a counter until the path is free
      int i = 1;
      while ((new File(retval)).exists())
      {
        retval = fileStorageFolderPath + "/" + uniqueID + i + ".json";
        i++;
      }
      return retval;
    }
  }

  /**
   * The cast throws ClassCastException for any resource that is not a ResourceCollection.
   */
  protected void updateCachedMetaData(SyncResource newCachedResource) throws Exception
  {
    ResourceCollection newCachedCollection = (ResourceCollection) newCachedResource;
    SyncStoreManager.getManager().getSyncStore().updateResourceCollection(newCachedCollection);
  }

}
