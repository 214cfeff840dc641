package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.auth.Identity;

/**
 * Sends a body with POST (rest method code 2), PUT (3) or PATCH (5). The body is the object's
 * JSON, an item with an upload file as a multipart stream, or, with no object, what the caller
 * writes. Updates carry If-Match with the ETag.
 */
public class PostProcessor extends AbstractRestProcessor
{
  /** The name of this class. */
  private static String TAG = PostProcessor.class.getName().substring(PostProcessor.class.getPackage().getName().length() + 1);

  private ResourceObject object = null;

  public PostProcessor(Identity identity, ResourceObject object, String path, SyncPolicy policy, int restMethod) throws IOException
  {
    super(identity, object.getClass(), path, policy, restMethod, ResourceKind.ResourceKindObject);
    this.object = object;
  }

  public PostProcessor(Identity identity, String path, SyncPolicy policy, int restMethod) throws IOException
  {
    super(identity, null, path, policy, restMethod, ResourceKind.ResourceKindUnknown);
  }

  /**
   * An update is conditional on the object's ETag, or else on the cached one.
   */
  @Override
  protected void setHeaders(Map headers) throws Exception
  {
    if (getRestMethod() == 2)
    {
      return;
    }
    String etag = (object != null) ? object.getETag() : null;
    if ((etag == null || etag.length() == 0) && getHandler() != null)
    {
      SyncResource cachedResource = getHandler().getCachedResource();
      etag = (cachedResource != null) ? cachedResource.getETag() : null;
    }
    if (etag != null && etag.length() != 0)
    {
      headers.put("If-Match", etag);
    }
  }

  @Override
  protected InputStream createRequestBody(Map headers) throws Exception
  {
    if (object == null)
    {
      // the caller writes the body in onPopulateBodyStream
      return null;
    }
    if (object instanceof ItemResource && ((ItemResource) object).getUploadFilePath() != null)
    {
      FileMultiPartInputStream multiPart = new FileMultiPartInputStream((ItemResource) object);
      headers.put("Content-Type", "multipart/form-data; boundary=" + multiPart.boundary);
      return multiPart;
    }
    headers.put("Content-Type", "application/json");
    return object.getDataStream();
  }
}
