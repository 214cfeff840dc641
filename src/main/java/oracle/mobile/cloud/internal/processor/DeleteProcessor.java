package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.util.Map;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.auth.Identity;

/**
 * Sends a DELETE, rest method code 4, and adds an If-Match header when an ETag is available.
 */
public class DeleteProcessor extends AbstractRestProcessor
{
  /** The name of this class. */
  private static String TAG = DeleteProcessor.class.getName().substring(PostProcessor.class.getPackage().getName().length() + 1);

  /**
   * Taken from the object at construction; it stays null when the uri-only constructor is used.
   */
  private String etag = null;

  public DeleteProcessor(Identity identity, ResourceObject objectToUpdate, SyncPolicy policy, int resourceKind) throws IOException
  {
    // 4 is the DELETE rest method
    super(identity, objectToUpdate.getClass(), objectToUpdate.getUri(), policy, 4, resourceKind);
    this.etag = objectToUpdate.getETag();
  }

  public DeleteProcessor(Identity identity, String uri, SyncPolicy policy) throws IOException
  {
    // No object class is given, and the resource kind is unknown.
    super(identity, null, uri, policy, 4, ResourceKind.ResourceKindUnknown);
  }

  /**
   * The ETag passed in at construction takes precedence over the cached one. With neither, no
   * If-Match header is sent and the delete is unconditional.
   */
  @Override
  protected void setHeaders(Map headers) throws Exception
  {
    // For conditional deletes... use the etag value from the stored resource.
    if (this.etag == null || etag.length() == 0)
    {
      // Getting an etag from the cache, if already cached, to set the "If-Match" header
      AbstractHandler handler = this.getHandler();
      // The handler may be null; the cached-ETag lookup is then skipped.
      SyncResource cachedResource = (handler != null) ? handler.getCachedResource() : null;
      String etagValue = (cachedResource != null) ? cachedResource.getETag() : null;
      if (etagValue != null && etagValue.length() != 0)
      {
        headers.put("If-Match", etagValue);
      }
    }
    else
    {
      headers.put("If-Match", etag);
    }
  }

}
