/*
 * Runs GET requests, sent as method 1, and can then follow named links in the returned object or
 * collection. completeRequest decides whether expansion applies. processExpansion then sends the
 * matching links in batches through BatchHelper, each link served by a child GetProcessor whose
 * callback stores the fetched resource on the link. When every call in a batch has answered,
 * processExpansion runs again until all links are consumed, and then the parent completion runs.
 * batchCount and linkIndex carry that progress across callbacks. setHeaders adds If-None-Match
 * from the cached ETag.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceLink;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.BatchHelper;
import oracle.mobile.cloud.internal.rest.Request;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.rest.RestWorker;
import oracle.mobile.cloud.internal.utils.Constants;

public class GetProcessor extends AbstractRestProcessor {
	private static String TAG = GetProcessor.class.getName().substring(GetProcessor.class.getPackage().getName().length() + 1); //NON-NLS-1$
	/**
	 * Names of links to follow; a link is expanded only when its name equals one of these strings
	 * exactly.
	 */
	private List expansions = new ArrayList();
	
	public GetProcessor(Identity identity, Class objectClass, String path, SyncPolicy policy, int resourceKind, boolean lazyLoad) throws IOException {
		super(identity, objectClass, path, policy, 1, resourceKind, lazyLoad);		
	}
	
	public GetProcessor(Identity identity, String path, SyncPolicy policy, boolean lazyLoad) throws IOException {
		super(identity, null, path, policy, 1, ResourceKind.ResourceKindUnknown, lazyLoad);		
	}
	
	@Override
	protected RestMethodResult serviceFromCache() throws Exception {
		
		// When a handler exists, it alone decides whether the cache answers.
		AbstractHandler handler  = this.getHandler();
		if(handler != null){
			return handler.serviceFromCache();
		}
		
		int fetchPolicy = this.getPolicy().getFetchPolicy();

		// Without a handler, the cache answers with a success and a null resource when the policy
		// is fetch-from-cache, or fetch-if-online while offline; returning null leaves the request
		// to the caller's network path.
		if (fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE
				|| (fetchPolicy == SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE
						&& RestWorker.getWorker().getIsOffline())) {
			return new RestMethodResult(Constants.REQUEST_SUCCESS_CODE, (SyncResource)null);
		} else {
			return null;
		}
	}

	/**
	 * batchCount counts the requests still awaiting a callback in the current batch; linkIndex is
	 * the next link to examine and persists across batches.
	 */
	private int batchCount = 0;
	private int linkIndex = 0;
	
	@Override
	protected void completeRequest(RestMethodResult result) {
	    
		//Follow through the expansion to getting links
		String errorMessage = result.getErrorMessage();
		Object resource = result.getResource();		
	    boolean processEpansion = true;
	    List links = null;
	    		
	    // Expansion is skipped when there are no names to expand, the resource is neither an
	    // object nor a collection, or the result carries an error message or an exception.
	    if (expansions.size() == 0) {
	    	processEpansion = false;
	    } else if (!(resource instanceof ResourceObject) && !(resource instanceof ResourceCollection)) {
	    	processEpansion = false;
	    } else if ((errorMessage != null) && (errorMessage.length() != 0)) {
	    	processEpansion = false;
	    } else if (result.getException() != null) {
	    	processEpansion = false;
	    }
	    
	    if (!processEpansion) {
	    	super.completeRequest(result);
	    	return;
	    }    
	    
	    if (resource instanceof ResourceObject) {
	    	links = ((ResourceObject) resource).getLinks();
	    } else if (resource instanceof ResourceCollection) {
	    	// For a collection, the collection's own links come first, then each object's links in
	    	// order.
	    	ResourceCollection collection = (ResourceCollection) resource;
	    	links = new ArrayList();
	    	links.addAll(collection.getLinks());
	    	List objects = collection.getObjects();
	    	for (int i = 0; i < objects.size(); i++) {
	    		links.addAll(((ResourceObject) objects.get(i)).getLinks());
	    	}
	    }
	    linkIndex = 0;
	    try {
	    	this.processExpansion(result, links);
	    } catch (Exception e) {
	    	//Ignore expansion error: the result goes to the caller without its expansions
	    	Logger.error(TAG, "Exception processing expansions, ignoring", e); //$NON-NLS-1$
	    	super.completeRequest(result);
	    }
	}
	
	/*
	 * Expansion processing
	 */
	private void processExpansion(final RestMethodResult result, final List links) throws Exception {
		if (Logger.isLoaggable(Logger.DEBUG)) {
			Logger.debug(TAG,  "[processExpansion] start");  //$NON-NLS-1$
		}
		if (linkIndex >= links.size()) { // END of processing
			super.completeRequest(result);
		} else {
			SynchronizerSettings settings = SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings();
			// Child requests use an identity built from the synchronizer settings, not this
			// processor's identity.
			final Identity identity = new Identity(settings.getTenantName(),
					settings.getUsername(), settings.getPassword(),
					settings.getAppId(), settings.getBaseURL());			
			
			BatchHelper batchHelper = BatchHelper.createBatchHelper(identity);
			batchCount = 0;
			
			// Fills one batch until it is full or the links run out; the links left over wait for
			// the next round, which the last callback starts.
			while ((linkIndex < links.size()) && !batchHelper.isBatchFull()) {
				final ResourceLink link = (ResourceLink) links.get(linkIndex);
				
				//Check if we need to process this link
				boolean processLink = false;
				for (int j = 0; j < expansions.size(); j++) {
					if (link.getName().compareTo((String) expansions.get(j)) == 0) {
						processLink = true;
						break;
					}
				}
				expandLink:
				if (processLink) { //Request to read this link
					RestProcessorCallback processorCallback = 
						new RestProcessorCallback() {
							@Override
							public void onComplete(Object processor, RestMethodResult callbackResult) throws Exception {
								
								//Callback for batch sub-call									
								batchCount--;									
								String errorMessage = callbackResult.getErrorMessage();
								Exception exception = callbackResult.getException();
								if ((errorMessage != null && errorMessage.length() != 0) || exception != null) {
									if (errorMessage != null && Logger.isLoaggable(Logger.ERROR)) {
										Logger.error(TAG, "batch error===" + errorMessage);  //$NON-NLS-1$
									}
									if (exception != null && Logger.isLoaggable(Logger.ERROR)) {
										Logger.error(TAG, "batch exception===" + exception);  //$NON-NLS-1$
									}										
								} else {
									link.setResolvedResource(callbackResult.getResource());
								}
								// The callback that brings the count to zero starts the next round
								// from linkIndex.
								if (batchCount == 0) { //End of callback of all sub-batch calls
									processExpansion(result, links);
								}								    
							}			        	
			        };
					GetProcessor getProcessor = null;
					try {
						getProcessor = new GetProcessor(
							identity,	
							link.getUri(),
							getPolicy(),
							SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isLazyPersistence());
					} catch (IOException e) {
			            if(Logger.isLoaggable(Logger.ERROR)){
			                Logger.error(TAG, "expend batching: " + e); //$NON-NLS-1$ 
			            }
			            // Breaking the label skips only this link; linkIndex still advances below.
			            break expandLink; 
					}
					getProcessor.setCustomHeaders(getCustomHeaders()); //Pass down the headers
					Request request = null;
					try {
						request = getProcessor.getRequest();
					} catch (Exception e) {
			            if(Logger.isLoaggable(Logger.ERROR)){
			                Logger.error(TAG, "expend batching: " + e); //$NON-NLS-1$ 
			            }
			            break expandLink;
					}
					getProcessor.setRestProcessorCallback(processorCallback);
					// Only requests the helper accepted are counted, so the number of callbacks
					// awaited matches the number of requests sent.
					if (batchHelper.addRequest(request, getProcessor.getRestClientCallback())) {
						batchCount++;
					}
				}
				linkIndex++;
			}
			
			// When no link in this pass produced a request, no callback will come to continue the
			// rounds, so the parent completion runs at once.
			if (batchCount > 0) {
				if (Logger.isLoaggable(Logger.DEBUG)) {
					Logger.debug(TAG, "[processExpansion]start batch size=" + batchCount);  //$NON-NLS-1$						
				}
				batchHelper.sendBatchRequest();
			} else {
				//Expansion completed or there is no any link to be processed anymore
				super.completeRequest(result);
			}
		}
	}
	
	/*
     * Set the request headers
     * @param headers the request header map
     */
	@Override
	protected void setHeaders(Map headers) throws Exception {
		AbstractHandler handler  = this.getHandler();
		
		SyncResource cachedResource = null;
		if(handler!=null){
		    cachedResource = handler.getCachedResource();
		}
		String etag = null;
		// An ETag on the cached resource lets the server answer 304, which FileHandler turns into
		// a success carrying the cached copy; a null or empty ETag adds no header.
		if(cachedResource != null){
		  etag = cachedResource.getETag();
		}
		if (etag != null && etag.length() != 0) {
			headers.put("If-None-Match", etag);  //$NON-NLS-1$
		}
	}
}
