/*
 * Caches downloaded files for a request path. It turns a REST response into a ResourceFile, picks
 * a unique local path for the body, and once the request completes it writes, refreshes or deletes
 * the cache entry and its file on disk, depending on the status code and the method. The
 * constructor makes sure the file-cache folder exists before the handler can be used.
 * getFileStoragePath fixes one path per handler, so repeated calls during parsing and saving
 * agree. A mime.properties table maps content types to file extensions. When lazyLoad is set, a
 * successful fetch is handed to an enqueued WriteFileToStoreProcessor instead of being written to
 * the store inline.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import oracle.mobile.cloud.internal.ConfigurationHelper;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.SyncException;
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

public final class FileHandler extends AbstractHandler {
	
	private static String TAG = FileHandler.class.getName().substring(GetProcessor.class.getPackage().getName().length() + 1); //NON-NLS-1$

	private String mFileStorageFolderPath = null;
	private static ConfigurationHelper extensionMappings = null;
	/**
	 * Set by the first getFileStoragePath call and returned unchanged after that, so one handler
	 * always names one file.
	 */
	private String mFilePath;
	/**
	 * When true, onRequestComplete defers the store write for a fetched file to a queued
	 * WriteFileToStoreProcessor.
	 */
	boolean lazyLoad = false;
	
	public FileHandler(Identity identity, String path, SyncPolicy policy, int method, boolean lazyLoad) throws IOException {
		super(identity, path, policy, method );
		this.lazyLoad = lazyLoad;
				
		String folderPath = SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath();
		// The folder is created before its path is kept, so a failure surfaces as an IOException
		// from the constructor and no handler is built.
		createFolderAtPath(folderPath);
		mFileStorageFolderPath = folderPath;
	}

	/**
	 * mkdirs is tried only when the path is not already a directory. Success is judged by checking
	 * isDirectory again rather than by mkdirs' return value, so a path that exists as a regular
	 * file still fails.
	 */
	private void createFolderAtPath(String folderPath) throws IOException {
		File file = new File(folderPath);
		if(!file.isDirectory()) {
			file.mkdirs();
		}
		if(!file.isDirectory()) {
			if(Logger.isLoaggable(Logger.ERROR)){
				Logger.error(TAG, "Unable to create the SyncFileFolder in " + folderPath); //NON-NLS-1$
			}
			throw new IOException("Unable to create the SyncFileFolder in " + folderPath); //NON-NLS-1$
		}
	}

	@Override
	protected SyncResource loadCachedResource() throws Exception {
		return SyncStoreManager.getManager().getSyncStore().readFileResource(getPath());
	}
	

	
	@Override
	public void onRequestComplete(RestMethodResult result, Response response) throws Exception {

		// A store reset since the request makes the response stale, so an error is thrown before
		// anything is written and the processor answers with it.
		if (SyncStore.isDBGenerationChanged(getDBGeneration())) {
			if(Logger.isLoaggable(Logger.ERROR)){
				Logger.error(TAG, "Database generation changed OR database purged after your request. Your request's response is discarded.");  //$NON-NLS-1$
			}
			throw new SyncException("Database generation changed OR database purged after your request. Your request's response is discarded."); //NON-NLS-1$
		}

		Date date = new Date();

		// The cached entry is read before any write, so newLocalEntry tells whether the path was
		// already cached, and the old file is still known after the store is updated.
		ResourceFile cachedObject = SyncStoreManager.getManager().getSyncStore().readFileResource(getPath());
		if (cachedObject != null) {
			result.setNewLocalEntry(false);
		} else {
			result.setNewLocalEntry(true);
		}

		if(Logger.isLoaggable(Logger.DEBUG)){
			Logger.debug(TAG, "===onRequestComplete:" + result.getStatusCode()); //$NON-NLS-1$
		}
		
		if (result.getStatusCode() == Constants.REQUEST_SUCCESS_CODE || result.getStatusCode() == Constants.CREATED) {

			// URL fetched
			ResourceFile cloudObject = (ResourceFile)result.getResource();
			// Method 1 is the value GetProcessor passes, and only that branch may save the fetched
			// file.
			if (cloudObject != null && getMethod() != 1) {
				// A file sent by a write is not saved here, so the cached copy and its ETag are stale.
				deleteFile(cachedObject);
			} else if (cloudObject != null) {
				// Nothing is stored when the policy disables caching or the resource has no local
				// file path; the cache-miss count below is incremented either way.
				if (!getPolicy().getNoCache() && cloudObject.getFilePath() != null && cloudObject.getFilePath().length() != 0) {
					if(!lazyLoad) {
						// Policy data is stamped using the date captured before the status check.
						applyPolicyToResource(cloudObject, response, date);

						if (cachedObject == null) {
							SyncStoreManager.getManager().getSyncStore().createFileResource(cloudObject);
						} else {
							// The store entry is switched to the new file first, and only then is
							// the previous file removed; a failed delete is only logged, which
							// leaves the old file on disk.
							SyncStoreManager.getManager().getSyncStore().updateFileResource(cloudObject);
							
							//Remove old file
				
							File oldFile = new File(cachedObject.getFilePath()); 
							if(oldFile.exists()){
								if(oldFile.delete()){
									if(Logger.isLoaggable(Logger.DEBUG)){
										Logger.debug(TAG,oldFile.getName() +" is old and deleted!"); //$NON-NLS-1$
									}					
								}else{
									if(Logger.isLoaggable(Logger.ERROR)){
										Logger.error(TAG, oldFile.getName() + " id old but couldn't be deleted!"); //$NON-NLS-1$
									}
								}
							}
						}
					} else {
						if(Logger.isLoaggable(Logger.DEBUG)){
							Logger.debug(TAG, "Asynchrnously updating SQL..."); //$NON-NLS-1$
						}
						// The log marks this path as asynchronous, so the store may not yet hold
						// the entry when this method returns.
						WriteFileToStoreProcessor writeProcessor = new WriteFileToStoreProcessor(cloudObject, getPath(), response, date, this);
						writeProcessor.enqueue();
					}
				}
				SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());
			}else if (getMethod() == 4){
				if(cachedObject != null){
					deleteFile(cachedObject);
				}else{
					deleteFile(response.getSavedFilePath());
				}
			}
			
		} else if (result.getStatusCode() == Constants.NOT_MODIFIED) {
			// Resource not modified
			result.setStatusCode(Constants.REQUEST_SUCCESS_CODE);
			// A 304 is reported to the caller as a success carrying the cached resource, which is
			// null when nothing was cached.
			result.setResource(cachedObject);

			if (cachedObject != null && !getPolicy().getNoCache()) {
				// Policy data is applied to a clone and the clone is written to the store, while
				// the result keeps the object that was read earlier.
				ResourceFile cloneObject = StorageResourceHelper.cloneResourceFileForWrite(cachedObject);
				applyPolicyToResource(cloneObject, response, date);
				SyncStoreManager.getManager().getSyncStore().updateFileResource(cloneObject);
			}

			SynchronizerWorkerManager.getManager().getSynchronizerWorker().incrementCacheMissCount(getPath());

	    } else if (result.getStatusCode() == Constants.NOT_FOUND || result.getStatusCode() == Constants.DELETED){
			// Both codes drop the cached entry and its file; with nothing cached this does
			// nothing.
			deleteFile(cachedObject);
		}
	}
	
	/**
	 * Deletes the store entry for this handler's path, not the resource's own path, then the file
	 * the resource points at. A null resource is a no-op.
	 */
	private void deleteFile(ResourceFile cachedObject) throws Exception{
		
		if(cachedObject == null){
			return;
		}
		SyncStoreManager.getManager().getSyncStore().deleteFileResource(getPath());
		File realFile = new File(cachedObject.getFilePath()); 
		if(realFile.delete()){
			if(Logger.isLoaggable(Logger.DEBUG)){
				Logger.debug(TAG,realFile.getName() +" is deleted!"); //$NON-NLS-1$
			}					
		}else{
			if(Logger.isLoaggable(Logger.ERROR)){
				Logger.error(TAG, realFile.getName() + " couldn't be deleted!"); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Unlike the overload, this always deletes the store entry, then deletes the file at the given
	 * path.
	 */
	private void deleteFile(String path) throws Exception{
		
		
		SyncStoreManager.getManager().getSyncStore().deleteFileResource(getPath());
		File realFile = new File(path); 
		if(realFile.delete()){
			if(Logger.isLoaggable(Logger.DEBUG)){
				Logger.debug(TAG,realFile.getName() +" is deleted!"); //$NON-NLS-1$
			}					
		}else{
			if(Logger.isLoaggable(Logger.ERROR)){
				Logger.error(TAG, realFile.getName() + " couldn't be deleted!"); //$NON-NLS-1$
			}
		}
	}

	@Override
	public SyncResource parseResponse(Response response) throws Exception {
		String contentType = getHeaderValue(response, "Content-Type"); //$NON-NLS-1$
		String etag = getHeaderValue(response, "ETag"); //$NON-NLS-1$
	    // A Location header, when present, is reduced to a path relative to the identity's base
	    // URL; if it is absent or reduces to empty, the request path is used instead.
	    String location = getHeaderValue(response, "Location"); //$NON-NLS-1$
	    if(location != null){
	    	location = StorageResourceHelper.getPathFromLocation(getIdentity().getBaseURL(), location);
	    }
	    if (location == null || location.length()==0) location = getPath();
		
		
		
		if(response.getBodyStream() != null){
			if(Logger.isLoaggable(Logger.DEBUG)){
				Logger.debug(TAG, "File streamed with: etag: "+etag+" content-type: "+contentType+" with location "+location);				 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}			
		}else{
			if(Logger.isLoaggable(Logger.DEBUG)){
				Logger.debug(TAG,"File saved in: "+getFileStoragePath(contentType)+" etag: "+etag+" content-type: "+contentType+" with location "+location);   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			}
		}
		
		
		final ResourceFile resourceFile;
		// With no body stream, the body was saved to disk, so the resource records the storage
		// path; otherwise it carries the stream itself.
		if (response.getBodyStream() == null) {
			resourceFile = new ResourceFile(location, contentType, getFileStoragePath(contentType), etag, new Date());
		} else {
			resourceFile = new ResourceFile(location, contentType, response.getBodyStream(), etag, new Date());
		}
		
		// Response headers are copied onto the resource so they are kept with the cached entry.
		StorageResourceHelper.copyHeadersToResource(response.getHeaders(), resourceFile);
		return resourceFile;
	}
	
	@Override
	public String getFileStoragePath(String contentType) {
		
		if(mFilePath != null) { //this method could be called more than once, use the same filePath
			return mFilePath;
		}
		
		// Loaded once into a static field shared by all handlers. Content types with no mapping,
		// and answers with none, get the "dat" extension.
		if(extensionMappings == null) {
			try {
				URL url = this.getClass().getResource("mime.properties"); //$NON-NLS-1$
				InputStream is = url.openStream();
				extensionMappings = new ConfigurationHelper(is);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// A content type missing from the table falls back to "dat", so "application/x-unknown"
		// yields a ".dat" file.
		String extension = (contentType != null) ? extensionMappings.getString(contentType, "dat") : "dat"; //$NON-NLS-1$

		//make the file name unique
		String fileName = Platform.getInstance().getUniqueId();
		// The folder path is joined with no separator added, e.g. folder + "abc" + ".pdf".
		mFilePath = mFileStorageFolderPath + fileName + "."+extension; //$NON-NLS-1$

		boolean isFileExisted = new File(mFilePath).exists();
		if(!isFileExisted){
			return mFilePath;
		}else{
			// Suffixes are tried in order: if "abc.pdf" exists, then "abc1.pdf", "abc2.pdf" and so
			// on, until a name is free.
			int x = 1;
			do{
				mFilePath =  mFileStorageFolderPath + fileName+ x + "."+ extension; //$NON-NLS-1$
				x++;
			}while(new File(mFilePath).exists());
			
			return mFilePath;
		}
	}
	

	@Override
	protected void updateCachedMetaData(SyncResource resource)
			throws Exception {
		// The cast requires the resource to be a ResourceFile; the metadata is written back
		// through updateFileResource.
		SyncStoreManager.getManager().getSyncStore().updateFileResource((ResourceFile) resource);
	}

}
