package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerRequestCallback;
import oracle.mobile.cloud.internal.SynchronizerWorker;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.rest.Request;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.rest.RestClientCallback;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.rest.RestWorker;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.internal.utils.Constants;

/**
 * A processor for one REST request. It answers from the cache when the handler of its resource
 * kind allows it, otherwise it sends the request through the RestWorker, lets the handler parse
 * the answer and update the cache, and hands the result to its RestProcessorCallback.
 */
public abstract class AbstractRestProcessor extends AbstractProcessor
{
  /** The name of this class. */
  private static String TAG = AbstractRestProcessor.class.getName().substring(AbstractRestProcessor.class.getPackage().getName().length() + 1);

  private Identity identity;
  private Class objectClass;
  private String path;
  private SyncPolicy policy;
  private int restMethod;
  private boolean lazyLoad;
  private AbstractHandler handler;
  private Map customHeaders = null;
  private Request request = null;
  private RestProcessorCallback restProcessorCallback = null;

  /**
   * The caller's callback: it writes bodies the processor does not have and hears download
   * progress.
   */
  private SynchronizerRequestCallback requestCallback = null;

  /**
   * Set when the caller was already answered from the cache and the network only refreshes it.
   */
  private boolean refreshOnly = false;

  private RestClientCallback restClientCallback = new RestClientCallback()
  {
    @Override
    public void onComplete(Response response) throws Exception
    {
      onResponse(response);
    }

    @Override
    public void onHeadersDownloaded(int responseCode, Map responseHeaders) throws Exception
    {
      // The file is named after the answer's content type, before RestClient writes it.
      if (request.isFileTarget())
      {
        String contentType = AbstractHandler.getHeaderValue(new Response(null, responseCode, responseHeaders, new byte[0]), "Content-Type");
        request.setFileStoragePath(handler.getFileStoragePath(contentType != null ? contentType : ""));
      }
    }

    @Override
    public void onFileDownloadProgressUpdate(long bytesReceived, long totalExpectedBytes) throws Exception
    {
      if (requestCallback != null)
      {
        requestCallback.onFileDownloadProgressUpdate(bytesReceived, totalExpectedBytes);
      }
    }

    @Override
    public void onPopulateBodyStream(OutputStream stream) throws Exception
    {
      if (requestCallback != null)
      {
        requestCallback.onPopulateBodyStream(stream);
      }
      else
      {
        stream.close();
      }
    }
  };

  public AbstractRestProcessor(Identity identity, Class objectClass, String path, SyncPolicy policy, int restMethod, int resourceKind) throws IOException
  {
    this(identity, objectClass, path, policy, restMethod, resourceKind, false);
  }

  public AbstractRestProcessor(Identity identity, Class objectClass, String path, SyncPolicy policy, int restMethod, int resourceKind, boolean lazyLoad) throws IOException
  {
    this.identity = identity;
    this.objectClass = (objectClass != null) ? objectClass : JsonResourceObject.class;
    this.path = path;
    this.policy = policy;
    this.restMethod = restMethod;
    this.lazyLoad = lazyLoad;
    this.handler = createHandler(resourceKind);
  }

  /**
   * For an unknown kind, the kind the store has cached for the path decides; with none there is
   * no handler and nothing is cached.
   */
  private AbstractHandler createHandler(int resourceKind) throws IOException
  {
    switch (resourceKind)
    {
      case ResourceKind.ResourceKindObject:
        return new ObjectHandler(identity, objectClass, path, policy, restMethod);
      case ResourceKind.ResourceKindCollection:
        return new CollectionHandler(identity, objectClass, path, policy, restMethod, lazyLoad);
      case ResourceKind.ResourceKindFile:
        return new FileHandler(identity, path, policy, restMethod, lazyLoad);
      default:
        int cachedKind = SyncStoreManager.getManager().getSyncStore().getCachedResourceKind(path);
        return (cachedKind == ResourceKind.ResourceKindUnknown) ? null : createHandler(cachedKind);
    }
  }

  /**
   * The handler of a generic write to a path with nothing cached: a file sent (a content type
   * other than JSON), or an answer that names a created file (a Location and a content type other
   * than JSON), is answered as a file, an answer that is a JSON object as an object. Any other
   * answer has none and stays a string.
   */
  private AbstractHandler createWriteHandler(Response response) throws IOException
  {
    String sent = AbstractHandler.getHeaderValue(new Response(null, 0, request.getHeaders(), new byte[0]), "Content-Type");
    String answered = (AbstractHandler.getHeaderValue(response, "Location") != null) ? AbstractHandler.getHeaderValue(response, "Content-Type") : null;
    if ((sent != null && sent.toLowerCase().indexOf("json") < 0) || (answered != null && answered.toLowerCase().indexOf("json") < 0))
    {
      return createHandler(ResourceKind.ResourceKindFile);
    }
    return response.getResponseString().trim().startsWith("{") ? createHandler(ResourceKind.ResourceKindObject) : null;
  }

  /**
   * The full URI of a path: a relative path is resolved against the base URL.
   */
  public static URI resolveUri(String baseURL, String path) throws Exception
  {
    if (baseURL == null)
    {
      return new URI(path);
    }
    return new URI(baseURL.endsWith("/") ? baseURL : baseURL + "/").resolve(path);
  }

  public AbstractHandler getHandler()
  {
    return handler;
  }

  public SyncPolicy getPolicy()
  {
    return policy;
  }

  public int getRestMethod()
  {
    return restMethod;
  }

  public Map getCustomHeaders()
  {
    return customHeaders;
  }

  public void setCustomHeaders(Map customHeaders)
  {
    this.customHeaders = customHeaders;
  }

  public void setRestProcessorCallback(RestProcessorCallback callback)
  {
    this.restProcessorCallback = callback;
  }

  public void setRequestCallback(SynchronizerRequestCallback callback)
  {
    this.requestCallback = callback;
  }

  public RestClientCallback getRestClientCallback()
  {
    return restClientCallback;
  }

  /**
   * Builds the request once: the processor's own headers, the caller's over them, the credentials
   * and the body.
   */
  public Request getRequest() throws Exception
  {
    if (request == null)
    {
      Map headers = new HashMap();
      setHeaders(headers);
      if (customHeaders != null)
      {
        headers.putAll(customHeaders);
      }
      String username = identity.getUserName();
      if (username != null && username.length() != 0)
      {
        String password = (identity.getPassword() != null) ? identity.getPassword() : "";
        headers.put("Authorization", "Basic " + Platform.getInstance().base64EncodeToString((username + ":" + password).getBytes("UTF-8")));
      }
      InputStream body = createRequestBody(headers);
      request = new Request(restMethod, resolveUri(identity.getBaseURL(), path), restClientCallback, headers, body,
                            restMethod == 1 && handler instanceof FileHandler, policy.getNoCache(),
                            SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().getMaxCacheSize());
    }
    return request;
  }

  /**
   * Adds the processor's own headers to the request's.
   */
  protected void setHeaders(Map headers) throws Exception
  {
  }

  /**
   * The body to send, adding its content type to the headers; null lets the caller write it.
   */
  protected InputStream createRequestBody(Map headers) throws Exception
  {
    return null;
  }

  /**
   * Writes always go to the network; a reading processor answers from its handler's cache.
   */
  protected RestMethodResult serviceFromCache() throws Exception
  {
    return null;
  }

  /**
   * Answers from the cache when it can; otherwise sends the request. A fetch-with-refresh answered
   * from the cache still asks the network, to refresh the cached copy.
   */
  public void execute() throws Exception
  {
    RestMethodResult cachedResult = serviceFromCache();
    if (cachedResult == null)
    {
      sendRequest();
      return;
    }
    if (cachedResult.getResource() != null)
    {
      getWorker().incrementCacheHitCount(path);
    }
    completeRequest(cachedResult);
    if (policy.getFetchPolicy() == SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH && cachedResult.getResource() != null
        && !RestWorker.getWorker().getIsOffline())
    {
      refreshOnly = true;
      sendRequest();
    }
  }

  private static SynchronizerWorker getWorker()
  {
    return SynchronizerWorkerManager.getManager().getSynchronizerWorker();
  }

  /**
   * An identical GET already in flight is waited for instead of sent again.
   */
  private void sendRequest() throws Exception
  {
    Request sent = getRequest();
    boolean start = GetRequestCompressor.getCompressor().tryStartNetworkRequest(sent, new GetRequestCompressor.GetRequestCompressorCallback()
    {
      public void continueRequest()
      {
        continueSharedRequest();
      }
    });
    if (start)
    {
      RestWorker.getWorker().execute(sent);
    }
  }

  /**
   * The GET this one waited for is complete: its answer is now in the cache. With nothing cached
   * the request goes out on its own.
   */
  private void continueSharedRequest()
  {
    try
    {
      SyncResource resource = (handler != null) ? handler.loadCachedResource() : null;
      if (resource == null)
      {
        RestWorker.getWorker().execute(request);
        return;
      }
      getWorker().incrementCacheHitCount(path);
      if (!refreshOnly)
      {
        completeRequest(new RestMethodResult(Constants.REQUEST_SUCCESS_CODE, resource));
      }
    }
    catch (Exception e)
    {
      completeRequest(new RestMethodResult(e));
    }
  }

  /**
   * Turns the answer into a result: a failure (-1, 4xx, 5xx) carries its status, message and
   * exception; a success is parsed by the handler, or kept as a string when there is none.
   */
  private void onResponse(Response response)
  {
    RestMethodResult result;
    int status = response.getStatus();
    try
    {
      if (handler == null && restMethod != 1 && status >= Constants.REQUEST_SUCCESS_CODE && status < Constants.MULTIPLE_CHOICES)
      {
        handler = createWriteHandler(response);
      }
      if (status == Constants.REQUEST_FAILED)
      {
        result = new RestMethodResult(response.getException() != null ? response.getException() : new SyncException("Request failed"));
      }
      else if (status >= 400)
      {
        result = new RestMethodResult(status, "HTTP " + status + " " + response.getResponseString());
        result.setException(new SyncException(result.getErrorMessage()));
      }
      else if (handler == null)
      {
        result = new RestMethodResult(response.getResponseString(), status);
      }
      else if (status == Constants.NOT_MODIFIED || restMethod == 4
               || (response.getResponseData().length == 0 && response.getSavedFilePath().length() == 0 && response.getBodyStream() == null
                   && (restMethod == 1 || !(handler instanceof FileHandler))))
      {
        // A file sent is named by the answer's Location and ETag even when the answer has no body.
        result = new RestMethodResult(status, (SyncResource) null);
      }
      else
      {
        handler.response = response;
        result = new RestMethodResult(status, handler.parseResponse(response));
      }
      if (handler != null)
      {
        handler.onRequestComplete(result, response);
      }
    }
    catch (Exception e)
    {
      if (Logger.isLoaggable(Logger.ERROR))
      {
        Logger.error(TAG, "Exception handling the response of " + path, e);
      }
      result = new RestMethodResult(e);
    }
    try
    {
      GetRequestCompressor.getCompressor().completeNetworkRequest(request);
    }
    catch (Exception e)
    {
      if (Logger.isLoaggable(Logger.ERROR))
      {
        Logger.error(TAG, "Exception resuming the requests waiting for " + path, e);
      }
    }
    if (!refreshOnly)
    {
      completeRequest(result);
    }
  }

  protected void completeRequest(RestMethodResult result)
  {
    if (restProcessorCallback == null)
    {
      return;
    }
    try
    {
      restProcessorCallback.onComplete(this, result);
    }
    catch (Exception e)
    {
      if (Logger.isLoaggable(Logger.ERROR))
      {
        Logger.error(TAG, "Exception invoking RestProcessorCallback", e);
      }
    }
  }
}
