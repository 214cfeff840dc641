/*
 * Represents a collection of sync resources and turns it into a JSON byte stream. The caller
 * either supplies the list up front or accepts an empty one, then may add links, collection
 * properties, a raw response body or a cache file path. getDataStream uses the first source that
 * is present, in this order: the raw response bytes, then the cache file (decrypted when file
 * encryption is on), then JSON built by populateJSonObject. populateJSonObject also serializes
 * each element through ResourceObject.populateJsonObject.
 */
package oracle.mobile.cloud.internal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.mobile.cloud.internal.storage.StorageResourceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceCollection extends SyncResource
{
    /**
     * Key under which populateJSonObject stores the entries array. When it is null or empty, the
     * key "entries" is used instead.
     */
    private String entriesPropertyName = null;
    private ArrayList links = new ArrayList();
    /**
     * Extra top-level pairs that are copied into the output after the entries. JSONObject.put
     * replaces existing keys, so a property named like the entries key or a link key overwrites
     * that earlier value.
     */
    private JSONObject collectionProperties = new JSONObject();
    /**
     * Raw bytes of a response. When set, getDataStream returns these bytes unchanged and skips
     * both the cache file and JSON building.
     */
    private byte[] responseData = null;
    private List mResourceList;
    private String mElementType;
    /**
     * Path of a cached copy on disk. getDataStream reads it only when responseData is null and the
     * file exists.
     */
    private String cacheFilePath = null;
    
    public ResourceCollection()
    {
        // An empty list with capacity 0 lets getObjects and populateJSonObject work without a null
        // check.
        this(new ArrayList(0));
    }
    
    public ResourceCollection(List resources)
    {
        mResourceList = resources;
    }
    
    public void setResponseData(byte[] data) {
        responseData = data;
    }
    
    public byte[] getResponseData() {
        return responseData;
    }
    
    public List getObjects() {
        return mResourceList;
    }
    
    public List getLinks() {
        return links;
    }
    
    public ResourceCollection cloneForWrite() {
        return StorageResourceHelper.cloneResourceCollectionForWrite(this);
    }
    
    public String getEntriesPropertyName() {
        return entriesPropertyName;
    }
    
    public void setEntriesPropertyName(String name) {
        entriesPropertyName = name;
    }
    
    public JSONObject getCollectionProperties() {
        return collectionProperties;
    }
    
    public void populateJSonObject(JSONObject theCollectionJSONObject)
    {
        try {
            // Links are written first, so any entries, property, etag or uri key with the same
            // name overwrites them.
            StorageResourceHelper.populateJSonObjectForLinks(theCollectionJSONObject,
                                                             links);        
            int i;
            JSONArray jsonArray = new JSONArray();
            // Every element must be a ResourceObject, or the cast throws ClassCastException. Array
            // index i matches the list order.
            for( i = 0; i < mResourceList.size(); i++ )
            {
                JSONObject item = new JSONObject();
                ((ResourceObject)mResourceList.get(i)).populateJsonObject( item );
                jsonArray.put(i, item);
            }
            
            // For example, with no custom name and two elements the result holds "entries": [obj0,
            // obj1].
            if( entriesPropertyName == null || entriesPropertyName.length() == 0 )
            {
                theCollectionJSONObject.put( "entries", jsonArray );
            }
            else
                theCollectionJSONObject.put( entriesPropertyName, jsonArray );
            
            //provide collection properties
            Iterator iterator = collectionProperties.keys();
            while (iterator.hasNext())
            {
                String key = (String)iterator.next();
                theCollectionJSONObject.put(key, collectionProperties.get(key));
            }
            
            //provide etags/uris
            
            JSONArray etagJsonArray = new JSONArray();
            JSONArray urisJsonArray = new JSONArray();
            // The etags and uris arrays are added only when a synchronizer worker exists and is in
            // MCS mode. Index i in both arrays belongs to element i; with two elements they are
            // [e0, e1] and [u0, u1].
            if( SynchronizerWorkerManager.getManager().getSynchronizerWorker() != null &&
                SynchronizerWorkerManager.getManager().getSynchronizerWorker().isMCSMode() )
            {
                for( i = 0; i < mResourceList.size(); i++ ){
                    etagJsonArray.put(i, ((ResourceObject)mResourceList.get(i)).getETag() );
                    urisJsonArray.put(i, ((ResourceObject)mResourceList.get(i)).getUri() );
                }
                theCollectionJSONObject.put( "etags", etagJsonArray);
                theCollectionJSONObject.put("uris", urisJsonArray);
            }
            
        }
        catch (JSONException e) {
            // The checked JSONException is wrapped in the unchecked SyncException, so callers need
            // no try/catch.
            throw new SyncException(e);
        }
    }
    
    public InputStream getDataStream() throws Exception {
        if( responseData != null ) {
            return new ResourceByteArrayInputStream( responseData );
        } 
        else if( cacheFilePath != null )
        {
            File f = new File(cacheFilePath);
            if( f.exists() )
            {
                // decryptFile returns null when encryption is disabled or the file cannot be read.
                // In that case the file is streamed as stored.
                byte[] data = SyncFileEncryption.decryptFile(cacheFilePath);
                if( data != null )
                    return new ByteArrayInputStream(data);
                else
                    return new FileInputStream(cacheFilePath);
            }    
        }
        
        // Reached when there are no response bytes and no readable cache file. The stream then
        // holds freshly built JSON in the platform default charset.
        JSONObject jsonObject = new JSONObject();
        populateJSonObject( jsonObject );
        return new ResourceByteArrayInputStream(jsonObject.toString().getBytes());
        
    }
    
    public String getElementType()
    {
        return mElementType;
    }
    
    public void setElementType( String elementType )
    {
        mElementType = elementType;
    }
    
    public String getCacheFilePath()
    {
        return cacheFilePath;
    }
    
    public void setCacheFilePath(String theCacheFilePath)
    {
        this.cacheFilePath = theCacheFilePath;
    }


}
