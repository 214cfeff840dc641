package oracle.mobile.cloud.internal.processor;

import java.io.File;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

/**
 * This is the processor responsible for eviction of resources from the sync store. EvictionProcessor can evict all expired resources when
 * initialized with the default
 * EvictionProcessor() constructor, or evict a specific resource {@link SyncResource} when initialized with EvictionProcessor(resource)
 * or EvictionProcessor(uri).
 * 
 * @see AbstractProcessor
 * 
 */

public final class EvictionProcessor extends AbstractProcessor
{
  /** The name of this class. */
  private static String TAG = EvictionProcessor.class.getName().substring(EvictionProcessor.class.getPackage().getName().length() + 1);

  /**
   * Exactly one of the three modes is set by each constructor. execute checks evictAll first, then
   * the uri, then the resource.
   */
  private SyncResource resource = null;

  private String uri                                         = null;

  private boolean evictAll                                   = false;

  /**
   * Constructs a new instance of EvictionProcessor for the given resource.
   * 
   * @param resource
   *          the resource to evict. For eviction of an {@link oracle.mobile.cloud.internal.SyncResource}, we must pass in a resource of type
   *          {@link oracle.mobile.cloud.internal.ResourceObject}, {@link oracle.mobile.cloud.internal.ResourceCollection}, or
   *          {@link oracle.mobile.cloud.internal.ResourceFile}.
   *          Resources of any other type are ignored.
   */
  public EvictionProcessor(SyncResource resource)
  {
    // A resource that is not an object, collection or file reaches execute, matches no branch, and
    // nothing is evicted.
    this.resource = resource;
  }

  /**
   * Constructs a new instance of EvictionProcessor for the given resource's uri.
   * 
   * @param uri
   *          the uri of the resource to evict. It could point to an object, collection, or file; the kind is looked up in the store.
   */
  public EvictionProcessor(String uri)
  {
    if (Logger.isLoaggable(Logger.DEBUG))
    {
      Logger.debug(TAG, "===EvictionProcessor init");
    }
    this.uri = uri;
  }

  /**
   * Constructs a new instance of EvictionProcessor to evict all expired resources.
   */
  public EvictionProcessor()
  {
    // Eviction of everything expired is delegated to the store's startup eviction; the
    // per-resource fields stay null.
    this.evictAll = true;
  }

  /**
   * This is the work horse of EvictionProcessor. It will either evict all expired resources, or evict a specific resource.
   * 
   * @throws Exception
   *           {@inheritDoc}
   */
  public void execute() throws Exception
  {
    if (Logger.isLoaggable(Logger.DEBUG))
    {
      Logger.debug(TAG, "===EvictionProcessor execute");
    }

    SyncStore cache = SyncStoreManager.getManager().getSyncStore();

    if (evictAll)
    {
      if (Logger.isLoaggable(Logger.DEBUG))
      {
        Logger.debug(TAG, "Evicting all expired resources");
      }
      cache.evictOnStartup();
      return;
    }

    // The uri is used only when no resource was given. Objects and collections are evicted by uri
    // right away and return. A file is loaded first and then handled by the file branch below. Any
    // other kind leaves resource null, so nothing is evicted.
    if (resource == null && uri != null)
    {
      if (Logger.isLoaggable(Logger.DEBUG))
      {
        Logger.debug(TAG, "===EvictionProcessor uri");
      }
      int resourceKind = cache.getCachedResourceKind(uri);
      if (Logger.isLoaggable(Logger.DEBUG))
      {
        Logger.debug(TAG, "===EvictionProcessor after get kind");
      }
      if (resourceKind == ResourceKind.ResourceKindObject)
      {
        if (Logger.isLoaggable(Logger.DEBUG))
        {
          Logger.debug(TAG, "===EvictionProcessor OBJ kind");
        }
        if (Logger.isLoaggable(Logger.DEBUG))
        {
          Logger.debug(TAG, "Evicting ResourceObject with URI" + uri);
        }
        cache.evictResourceObject(uri);
        return;
      }
      else if (resourceKind == ResourceKind.ResourceKindCollection)
      {
        if (Logger.isLoaggable(Logger.DEBUG))
        {
          Logger.debug(TAG, "===EvictionProcessor COLL kind");
        }
        if (Logger.isLoaggable(Logger.DEBUG))
        {
          Logger.debug(TAG, "Evicting ResourceCollection with URI" + uri);
        }
        cache.evictResourceCollection(uri);
        return;
      }
      else if (resourceKind == ResourceKind.ResourceKindFile)
      {
        if (Logger.isLoaggable(Logger.DEBUG))
        {
          Logger.debug(TAG, "===EvictionProcessor FILE kind");
        }
        resource = cache.readFileResource(uri);
      }
    }

    if (Logger.isLoaggable(Logger.DEBUG))
    {
      Logger.debug(TAG, "===EvictionProcessor process res");
    }
    // instanceof is false for null, so a null resource passes through every branch without effect.
    if (resource instanceof ResourceObject)
    {
      if (Logger.isLoaggable(Logger.DEBUG))
      {
        Logger.debug(TAG, "===EvictionProcessor OBJ resource");
      }
      ResourceObject resourceObject = (ResourceObject) resource;
      if (Logger.isLoaggable(Logger.DEBUG))
      {
        Logger.debug(TAG, "Evicting ResourceObject with URI" + resourceObject.getUri());
      }
      cache.evictResourceObject(resourceObject.getUri());
    }
    else if (resource instanceof ResourceCollection)
    {
      if (Logger.isLoaggable(Logger.DEBUG))
      {
        Logger.debug(TAG, "===EvictionProcessor COLL resource");
      }
      ResourceCollection resourceCollection = (ResourceCollection) resource;
      if (Logger.isLoaggable(Logger.DEBUG))
      {
        Logger.debug(TAG, "Evicting ResourceCollection with URI" + resourceCollection.getUri());
      }
      cache.evictResourceCollection(resourceCollection.getUri());
    }
    else if (resource instanceof ResourceFile)
    {
      if (Logger.isLoaggable(Logger.DEBUG))
      {
        Logger.debug(TAG, "===EvictionProcessor FILE resource");
      }
      ResourceFile resourceFile = (ResourceFile) resource;
      if (Logger.isLoaggable(Logger.DEBUG))
      {
        Logger.debug(TAG, "Evicting File with URI" + resourceFile.getUri());
      }
      // An empty file path means the resource object did not come from a cache read. The store is
      // read again to get the path on disk.
      if (resourceFile.getFilePath() == null || resourceFile.getFilePath().length() == 0)
      {
        // if the filePath is empty, then the resource was not read from the cache as a file, so fetch from the cache to get the filepath.
        resourceFile = cache.readFileResource(resourceFile.getUri());
      }
      // Delete the file resource from the store first, then the file from the local disk.
      if (Logger.isLoaggable(Logger.DEBUG))
      {
        Logger.debug(TAG, "===EvictionProcessor FILE resource 001");
      }
      // The store entry is removed before the disk file. A failed file delete is only logged, so
      // the store no longer lists a file that may still be on disk.
      cache.deleteFileResource(resourceFile.getUri());
      if (Logger.isLoaggable(Logger.DEBUG))
      {
        Logger.debug(TAG, "===EvictionProcessor FILE resource 002");
      }
      File f = new File(resourceFile.getFilePath());
      if (Logger.isLoaggable(Logger.DEBUG))
      {
        Logger.debug(TAG, "===EvictionProcessor FILE resource 003");
      }
      if (f.delete())
      {
        if (Logger.isLoaggable(Logger.DEBUG))
        {
          Logger.debug(TAG, f.getName() + " is deleted!");
        }
      }
      else
      {
        if (Logger.isLoaggable(Logger.ERROR))
        {
          Logger.error(TAG, f.getName() + " couldn't be deleted!");
        }
      }
    }
    if (Logger.isLoaggable(Logger.DEBUG))
    {
      Logger.debug(TAG, "===EvictionProcessor end");
    }
  }
}
