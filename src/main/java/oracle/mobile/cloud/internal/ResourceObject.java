/*
 * Base class for a single sync resource that serializes to JSON. populateJsonObject writes only
 * the links, and getDataStream and ResourceCollection both rely on that method, possibly
 * overridden, to produce the object's JSON.
 */
package oracle.mobile.cloud.internal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.mobile.cloud.internal.storage.StorageResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResourceObject extends SyncResource
{
    private boolean isTombstone=false;
    private ArrayList links = new ArrayList();
    
    public ResourceObject() {
    }
    
    /**
     * The JSONObject argument is ignored, so this constructor leaves the object the same as the
     * no-argument one.
     */
    public ResourceObject(JSONObject jsonObject) {
    }
    
    public List getLinks() {
        return links;
    }

    /**
     * A checked JSONException from link serialization is rethrown as the unchecked SyncException.
     */
    public void populateJsonObject( JSONObject object )
    {
        try {
            StorageResourceHelper.populateJSonObjectForLinks( object, links );
        } catch (JSONException e) {
            throw new SyncException(e);
        }
    }

    public ResourceObject cloneForWrite() {
        return StorageResourceHelper.cloneResourceObjectForWrite(this);
    }
    
    public boolean isTombstone(){
    	return false;
    }

    @Override
    public InputStream getDataStream() throws Exception {
        JSONObject jsonObject = new JSONObject();
        populateJsonObject( jsonObject );
        return new ByteArrayInputStream(jsonObject.toString().getBytes());
    }
}
