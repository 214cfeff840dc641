package oracle.mobile.cloud.internal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Resource object implementation that uses a JSON object.
 */
public final class JsonResourceObject extends ResourceObject {

    /**
     * Holds the JSON text; it and jsonObject are alternative sources, and setJson clears
     * jsonObject so the text then takes over.
     */
    private String json = null;

    /**
     * Not supported for JSON resource objects.
     * @return null
     */
    public static String getCollectionUri() {
        return null;
    }

    /**
     * Not supported for JSON resource objects.
     * @return null
     */
    public static String getSingleUri(String uriForKey) {
        return null;
    }

    private JSONObject jsonObject = null;

    /**
     * Creates a resource object initialized from a JSON object.
     * @param jsonObject JSON object used to initialize the resource object.
     */
    public JsonResourceObject(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        this.jsonObject = jsonObject;
    }

    public JsonResourceObject() {
    }

    /**
     * Returns this JSON resource object as a stream.
     * @return Stream of this object.
     * @throws Exception If an error occurred when creating the stream.
     */
    @Override
    public InputStream getDataStream() throws Exception {
        // Text set by setJson or cached by getJson takes priority; otherwise the superclass builds
        // the stream.
        if (json != null) {
            return new ByteArrayInputStream(json.getBytes());
        } else {
            return super.getDataStream();
        }
    }
    
    @Override
    public void populateJsonObject(JSONObject json) {
		try {
			super.populateJsonObject(json);
			// Prefers the parsed object and parses the text only when none is held. Copied keys
			// overwrite same-named keys the superclass wrote.
			JSONObject currentJSon = jsonObject != null ? jsonObject : (JSONObject)new JSONTokener(this.json).nextValue();
			Iterator iter = currentJSon.keys();
			while (iter.hasNext()) {
				String property = (String)iter.next();
				json.put(property, currentJSon.get(property));
			}
		} catch (JSONException ex) {
			// Wrapped because the override declares no checked exceptions.
			throw new SyncException(ex);
		}
	}

    /**
     * Gets the JSON of this JSON object.
     * @return JSON of this object.
     */
    public String getJson() throws JSONException {
        if (json == null && jsonObject != null) {
            json = jsonObject.toString();
        }
        return json;
    }

    public void setJson(String json) {
        this.json = json;
        this.jsonObject = null;
    }
}
