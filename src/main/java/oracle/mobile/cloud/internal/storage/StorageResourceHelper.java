package oracle.mobile.cloud.internal.storage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceLink;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helper services for accesssing resources using dynamic bindings (provides a Java-level accessor model) Also provides JSON serialization services
 *
 */
public final class StorageResourceHelper
{
	private static StorageResourceHelper mHelperInstance;
	/**
	 * Class name with the package prefix and its dot removed, here "StorageResourceHelper".
	 */
	private static String TAG = StorageResourceHelper.class.getName().substring(StorageResourceHelper.class.getPackage().getName().length() + 1);

	/**
	 * Keys of the server envelope read by the non-MCS, non-ADFbc paths.
	 */
	private static final String TAG_HEADER = "headers";
	private static final String TAG_CONTENT = "body";
	private static final String TAG_LOCATION = "Location";
	private static final String TAG_ETAG = "etag";
	private static final String TAG_LINKS = "links";

	private static final String HeadersPropertyName = "Headers";
	private static final String LinksPropertyName = "Links";
	private static final String CollectionPropertiesPropertyName = "CollectionProperties";

	private static final String CollectionPropertiesHeader = "CollectionProperties";

	/**
	 * Getter and Setter are null for the artificial Headers, Links and CollectionProperties
	 * entries.
	 */
	public static final class ResourceProperty
	{
		public final
		Class Type;
		public final
		Method Getter;
		public final
		Method Setter;

		public ResourceProperty(Class type, Method getter, Method setter)
		{
			Type = type;
			Getter = getter;
			Setter = setter;
		}
	}

	private static Set validPropertyTypes = new HashSet();
	private static HashMap resourceProperties = new HashMap();
	private static HashMap resourceJSonConstructors = new HashMap();
	private static HashMap collectionJSonConstructors = new HashMap();
	private static Field resourceReadonlyField;

	/**
	 * Fills the static type set, so each init call adds to the same shared set.
	 */
	private StorageResourceHelper()
	{
		//initialize list of valid property types
		validPropertyTypes.add(String.class);
		// Primitive classes are listed, not their wrappers, so an Integer or Long accessor is not
		// a property.
		validPropertyTypes.add(int.class);
		validPropertyTypes.add(long.class);
		validPropertyTypes.add(Date.class);
		validPropertyTypes.add(boolean.class);
	}

	/**
	 * Initializes the helper object
	 * @param objectTypes array of ResourceObject classes (MAY BE EMPTY)
	 * @param collectionTypes array of ResourceCollection classes (MAY BE EMPTY)
	 */
	public static synchronized void init(Class[] objectTypes, Class[] collectionTypes)
	{
		if (Logger.isLoaggable(Logger.DEBUG))
			Logger.debug(TAG, "Initilization of StorageResourceHelper");

		mHelperInstance = new StorageResourceHelper();

		try
		{
			//prepare the readonly field for all resources
			resourceReadonlyField = SyncResource.class.getDeclaredField("readonly");
			// Must be set before anything calls setReadonly or builds a resource, because every
			// readonly write goes through this field.
			resourceReadonlyField.setAccessible(true);

			mHelperInstance.registerResourceObjectTypes(objectTypes);
			mHelperInstance.registerResourceFileTypes();
			mHelperInstance.registerCollectionTypes(collectionTypes);
		}
		catch (Exception ex)
		{
			if (Logger.isLoaggable(Logger.ERROR))
				Logger.error(TAG, "Exception registering resources ", ex);
			// The original exception is only logged, and only when level 2 is loggable. Callers
			// see just the SyncException message.
			throw new SyncException("Exception registering resources");
		}
	}

	private void registerResourceFileTypes() throws Exception
	{
		Class objectType = ResourceFile.class;
		Constructor constructor = objectType.getConstructor();

		if (constructor == null)
		{
			throw new IllegalArgumentException(objectType.getName() + " does not have a constructor that takes a empty parameters");
		}

		resourceJSonConstructors.put(objectType, constructor);
		registerProperties(objectType);
	}


	private void registerResourceObjectTypes(Class[] objectTypes) throws Exception
	{
		resourceReadonlyField = SyncResource.class.getDeclaredField("readonly");
		resourceReadonlyField.setAccessible(true);

		for (int i = 0; i < objectTypes.length; i++)
		{
			Class objectType = objectTypes[i];

			if (!ResourceObject.class.isAssignableFrom(objectType) && !ResourceFile.class.isAssignableFrom(objectType))
			{
				throw new IllegalArgumentException(objectType.getName() + " does not derive from ResourceObject");
			}

			// Registered object types need a public constructor taking a JSONObject. ResourceFile
			// is instead registered with its no-argument constructor.
			Constructor constructor = objectType.getConstructor(JSONObject.class);

			if (constructor == null)
			{
				throw new IllegalArgumentException(objectType.getName() + " does not have a constructor that takes a JSONObject as parameter");
			}

			resourceJSonConstructors.put(objectType, constructor);
			registerProperties(objectType);
		}
	}

	private void registerCollectionTypes(Class[] collectionTypes) throws Exception
	{
		for (int i = 0; i < collectionTypes.length; i++)
		{
			Class collectionType = collectionTypes[i];

			// Registered collection types need a public constructor taking a List of resources.
			Constructor collectionConstructor = collectionType.getConstructor(List.class);
			if (collectionConstructor == null)
			{
				throw new IllegalArgumentException(collectionType.getName() + " does not have a constructor that takes a JSONObject as parameter");
			}

			collectionJSonConstructors.put(collectionType, collectionConstructor);
			registerProperties(collectionType);
		}
	}

	/**
	 * Marks a resource as being readonly (for local resources only)
	 * @param resource
	 * @param readonly
	 */
	public static void setReadonly(SyncResource resource, boolean readonly) throws Exception
	{
		// Requires init to have run first, since resourceReadonlyField is set only there.
		resourceReadonlyField.setBoolean(resource, readonly);
	}

	/**
	 * Returns the registered properties of a ResourceObject or ResourceCollection subclass
	 * @param resourceType ResourceObject or ResourceCollection subclass (MUST BE REGISTERED)
	 * @return hash map from property name to property descriptor
	 */
	public static HashMap getResourceProperties(Class resourceType)
	{
		if (!resourceProperties.containsKey(resourceType))
		{
			throw new IllegalArgumentException(resourceType.getName() + " is not a registered ResourceObject or ResourceCollection or ReosurceFile");
		}

		return (HashMap) resourceProperties.get(resourceType);
	}

	/**
	 * Returns the property values for a ResourceObject or ResourceCollection or ResourceFile
	 * @param resource ResourceObject or ResourceCollection subclass (MUST BE REGISTERED)
	 * @return hash map from property name to property value
	 */
	public static HashMap getResourceValues(Object resource) throws Exception
	{
		Class resourceType = resource.getClass();

		if (!resourceProperties.containsKey(resourceType))
		{
			throw new IllegalArgumentException(resourceType.getName() + " is not a registered ResourceObject or ResourceCollection or ResourceFile");
		}

		HashMap resourceValues = new HashMap();
		HashMap properties = (HashMap) resourceProperties.get(resourceType);

		Iterator propertyIterator = properties.keySet().iterator();

		while (propertyIterator.hasNext())
		{
			String propertyName = (String) propertyIterator.next();
			ResourceProperty resourceProperty = (ResourceProperty) properties.get(propertyName);

			// Artificial properties have no getter and are filled in below instead.
			if (propertyName.compareTo(HeadersPropertyName) != 0 && propertyName.compareTo(LinksPropertyName) != 0 && propertyName.compareTo(CollectionPropertiesPropertyName) != 0)
			{
				resourceValues.put(propertyName, resourceProperty.Getter.invoke(resource, null));
			}
		}

		//grab headers from the resource
		SyncResource syncResource = (SyncResource) resource;

		if (syncResource != null)
		{
			String serializedHeaders = "";

			Map headers = syncResource.getHeaders();
			String header;

			Iterator headerNamesIterator = headers.keySet().iterator();

			while (headerNamesIterator.hasNext())
			{
				header = (String) headerNamesIterator.next();
				// Each header becomes one "name:value\n" line, so {ETag=x, A=b} gives
				// "ETag:x\nA:b\n", and an empty map gives "". A header round-trips only if its
				// name has no ':' and its value has no newline.
				serializedHeaders += header + ":" + (String) headers.get(header) + "\n";
			}

			resourceValues.put(HeadersPropertyName, serializedHeaders);
		}

		//grab links from the resource
		if (resource instanceof ResourceObject)
		{
			ResourceObject resourceObject = (ResourceObject) resource;

			JSONObject linksObject = getJSonObjectForLinks(resourceObject.getLinks());

			if (linksObject != null)
			{
				// Links are stored as JSON text of the form {"name":{"rel":...,"href":...}}. An
				// empty string means no links.
				resourceValues.put(LinksPropertyName, linksObject.toString());
			}
			else
				resourceValues.put(LinksPropertyName, "");
		}
		if (resource instanceof ResourceCollection)
		{
			ResourceCollection collection = (ResourceCollection) resource;

			JSONObject linksObject = getJSonObjectForLinks(collection.getLinks());

			if (linksObject != null)
			{
				resourceValues.put(LinksPropertyName, linksObject.toString());
			}
			else
				resourceValues.put(LinksPropertyName, "");
		}

		//grab collection properties
		if (resource instanceof ResourceCollection)
		{
			JSONObject propertiesObject = ((ResourceCollection) resource).getCollectionProperties();

			// An empty properties object is stored as "", which createResourceWithValues treats as
			// nothing to restore.
			if (propertiesObject != null && propertiesObject.length() != 0)
			{
				resourceValues.put(CollectionPropertiesPropertyName, propertiesObject.toString());
			}
			else
				resourceValues.put(CollectionPropertiesPropertyName, "");
		}

		return resourceValues;
	}

	/**
	 * Creates a resource object of the desired type and populates it with the given property values. This will mark the resource as readonly.
	 * @param resourceType ResourceObject or ResourceCollection subclass
	 * @param propertyValues hash map from property name to property value
	 * @return created object (the instance type will be that of resourceType)
	 */
	public static Object createResourceWithValues(Class resourceType, HashMap propertyValues) throws Exception
	{
		return createResourceWithValues(resourceType, propertyValues, true);
	}

	private static Object createResourceWithValues(Class resourceType, HashMap propertyValues, boolean markReadonly) throws Exception
	{
		if (!resourceProperties.containsKey(resourceType))
		{
			throw new IllegalArgumentException(resourceType.getName() + " is not a registered ResourceObject or ResourceCollection");
		}

		// Needs a public no-argument constructor, in addition to any JSON constructor used at
		// registration.
		Object resource = resourceType.newInstance();
		HashMap properties = (HashMap) resourceProperties.get(resourceType);

		Iterator propertyIterator = propertyValues.keySet().iterator();

		while (propertyIterator.hasNext())
		{
			String propertyName = (String) propertyIterator.next();
			// Skip the properties: headers, link and collection properties. These are handled below.
			if (propertyName.compareTo(HeadersPropertyName) != 0 &&
					propertyName.compareTo(LinksPropertyName) != 0 &&
					propertyName.compareTo(CollectionPropertiesPropertyName) != 0)
			{
				// Every key other than the three artificial ones must be a registered property of
				// this type. Its value must fit the setter's parameter, for example an Integer for
				// an int setter.
				ResourceProperty resourceProperty = (ResourceProperty) properties.get(propertyName);

				resourceProperty.Setter.invoke(resource, propertyValues.get(propertyName));
			}
		}

		//get headers
		SyncResource syncResource = (SyncResource) resource;
		String serializedHeaders = (String) propertyValues.get(HeadersPropertyName);

		if (syncResource != null && serializedHeaders != null)
		{
			StringTokenizer tokenizer = new StringTokenizer(serializedHeaders, "\n");
			String header;
			int delimIndex;

			while (tokenizer.hasMoreTokens())
			{
				header = tokenizer.nextToken();
				// Only the first ':' splits the line, so "Content-Type:a:b" gives name
				// "Content-Type" and value "a:b". Lines without ':' are dropped, and empty lines
				// are never returned by the tokenizer.
				delimIndex = header.indexOf(':');

				if (delimIndex == -1)
				{
					continue;
				}

				syncResource.getHeaders().put(header.substring(0, delimIndex), header.substring(delimIndex + 1));
			}
		}

		//get links
		List links = null;

		if (resource instanceof ResourceObject)
		{
			links = ((ResourceObject) resource).getLinks();
		}
		else if (resource instanceof ResourceCollection)
		{
			links = ((ResourceCollection) resource).getLinks();
		}

		if (links != null)
		{
			String serializedLinks = (String) propertyValues.get(LinksPropertyName);

			if (serializedLinks != null && serializedLinks.length() != 0)
			{
				JSONObject linksObject = (JSONObject) new JSONTokener(serializedLinks).nextValue();
				JSONObject linkObject;
				ResourceLink link;
				String linkName;

				// Each link entry must have both "rel" and "href", otherwise a JSONException is
				// thrown. Restored links are added to whatever getLinks returns.
				for (int i = 0; i < linksObject.length(); i++)
				{
					linkName = linksObject.names().getString(i);
					linkObject = linksObject.getJSONObject(linkName);

					link = new ResourceLink(linkName, linkObject.getString("rel"), linkObject.getString("href"));

					links.add(link);
				}
			}
		}

		//get collection properties
		if (resource instanceof ResourceCollection)
		{
			JSONObject collectionProperties = ((ResourceCollection) resource).getCollectionProperties();
			String serializedCollectionProperties = (String) propertyValues.get(CollectionPropertiesPropertyName);

			if (serializedCollectionProperties != null && serializedCollectionProperties.length() != 0)
			{
				JSONObject propertiesObject = (JSONObject) new JSONTokener(serializedCollectionProperties).nextValue();
				String propertyName;
				Object propertyValue;

				for (int i = 0; i < propertiesObject.length(); i++)
				{
					propertyName = propertiesObject.names().getString(i);
					propertyValue = propertiesObject.get(propertyName);

					// Restored collection properties are added into the object returned by
					// getCollectionProperties.
					collectionProperties.put(propertyName, propertyValue);
				}
			}
		}

		//it it is was requested to disable resource updates
		if (markReadonly)
		{
			// Only clones pass false here, so they stay writable. Every other path yields a
			// readonly resource.
			resourceReadonlyField.setBoolean(resource, true);
		}

		return resource;
	}

	/**
	 * Creates a ResourceObject based on the JSon stored content
	 * @param json the json object returned by the server
	 * @param lastSyncTime time to be set in the resource
	 * @return newly created resource
	 */
	private static ResourceObject createMcsResourceObjectFromJSon(JSONObject json, String etag, String uri, Date lastSyncTime, Map headers) throws Exception
	{
		ResourceObject resourceObject = new JsonResourceObject(json);
		resourceObject.setUri(uri);

		resourceObject.setLastSyncTime(lastSyncTime);

		//copy header internally
		if (headers != null)
		{
			Iterator iter = headers.keySet().iterator();
			while (iter.hasNext())
			{
				String headerName = (String) iter.next();
				// Header maps hold a List of values per name, and only the first value is kept.
				String headerValue = ((List) headers.get(headerName)).get(0).toString();

				resourceObject.getHeaders().put(headerName, headerValue);
			}
		}

		//assign the etag to the resource
		if (etag != null && etag.length() != 0)
		{
			resourceObject.setETag(etag);
			// The etag also goes into the headers under "ETag", replacing any copied header with
			// that exact key.
			resourceObject.getHeaders().put("ETag", etag);
		}
		resourceReadonlyField.setBoolean(resourceObject, true);

		return resourceObject;
	}
	private static String getHeaderValue(Map headers, String name)
	{
		// Matching is case-insensitive and returns the first value of the first matching name.
		// Null names are skipped, and null is returned when nothing matches.
		name = name.toLowerCase();
		Iterator iter = headers.keySet().iterator();
		while (iter.hasNext())
		{
			String headerName = (String) iter.next();
			if (headerName != null && headerName.compareToIgnoreCase(name) == 0)
			{
				return ((List) headers.get(headerName)).get(0).toString();
			}
		}
		return null;
	}

	private static ResourceObject createADFbcResourceObjectFromJSon(JSONObject json, boolean isEnveloped, Date lastSyncTime, Response response) throws Exception
	{
		JsonResourceObject resourceObject = new JsonResourceObject(json);

		// The 'Location' header holds the resource URI.

		String location = getHeaderValue(response.getHeaders(), "location");
		// URI lookup order: the response Location header, then the body's links.self.href, then
		// the request URI.
		if (location == null)
		{
			// If the "Location" header wasn't found, try to find the self link.
			JSONObject jsonObject = json;
			// Every array-valued key is visited, so the object used is the first element of the
			// last non-empty array in key iteration order.
			if (isEnveloped)
			{
				// Take the first JSON object in the array value.
				Iterator keys = json.keys();
				while (keys.hasNext())
				{
					JSONArray element = json.optJSONArray((String) keys.next());
					if (element != null)
					{
						if (element.length() > 0)
						{
							jsonObject = element.getJSONObject(0);
						}
					}
				}
			}
			JSONObject links = jsonObject.optJSONObject("links");
			if (links != null)
			{
				JSONObject selfLink = links.optJSONObject("self");
				if (selfLink != null)
				{
					// optString yields "" when href is missing, which the next check turns into
					// the request URI.
					location = selfLink.optString("href");
				}
			}
		}
		if (location == null || location.length() == 0)
		{
			location = response.getRequestUri();
		}
		resourceObject.setUri(location);
		resourceObject.setLastSyncTime(lastSyncTime);

		//copy headers
		Map headers = response.getHeaders();
		if (headers != null)
		{
			Iterator iter = headers.keySet().iterator();
			while (iter.hasNext())
			{
				String headerName = (String) iter.next();
				String headerValue = ((List) headers.get(headerName)).get(0).toString();

				resourceObject.getHeaders().put(headerName, headerValue);
			}
		}

		//assign the etag to the resource; an item of a collection has its own version, not the
		//collection's ETag header
		String etag = isEnveloped ? getHeaderValue(response.getHeaders(), "etag") : null;
		if (etag == null && json != null)
		{
			// Without an etag header the body's "version" field is used. optString gives "" when
			// it is absent, and then no etag is set.
			etag = json.optString("version");
		}

		if (etag != null && etag.length() != 0)
		{
			resourceObject.setETag(etag);
			resourceObject.getHeaders().put("ETag", etag);
		}
		resourceReadonlyField.setBoolean(resourceObject, true);

		return resourceObject;
	}


	/**
	 * Creates a ResourceObject based on the JSon stored content
	 * @param baseUri current request URL
	 * @param resourceType ResourceObject subclass (MUST BE REGISTERED)
	 * @param json the json object returned by the server
	 * @param lastSyncTime time to be set in the resource
	 * @return newly created resource
	 */
	public static ResourceObject createResourceObjectFromJSon(String baseUri, Class resourceType, JSONObject json, Date lastSyncTime, Response response) throws Exception
	{
		if (!resourceJSonConstructors.containsKey(resourceType))
		{
			throw new IllegalArgumentException(resourceType.getName() + " is not a registered ResourceObject");
		}

		ResourceObject resourceObject = null;

		// This key lookup is exact, so the header must arrive spelled "X-Resource-Type". In this
		// branch and the MCS branch the object is always a JsonResourceObject, whatever
		// resourceType was registered.
		if (response.getHeaders().containsKey("X-Resource-Type"))
		{
			// Special handling for ADFbcRest resource.
			resourceObject = createADFbcResourceObjectFromJSon(json, true, lastSyncTime, response);
		}
		else
		{
			// if the synchronizer worker is known and we know we use MCS in this case we assume the JSon is MCS like and use the mcs specific deserializer
			if (SynchronizerWorkerManager.getManager().getSynchronizerWorker() != null && SynchronizerWorkerManager.getManager().getSynchronizerWorker().isMCSMode())
			{

				resourceObject = new JsonResourceObject(json);

				String etag = getHeaderValue(response.getHeaders(), "etag");
				String location = getHeaderValue(response.getHeaders(), "location");
				if (location != null && location.length() != 0)
				{
					resourceObject.setUri(location);
				}
				else
				{
					// A missing or empty Location header falls back to the request URI.
					location = response.getRequestUri();
				}

				resourceObject = createMcsResourceObjectFromJSon(json, etag, location, lastSyncTime, response.getHeaders());

			}
			else
			{
				//get the actual object content
				JSONObject content = json.optJSONObject(TAG_CONTENT);

				if (content != null)
				{
					resourceObject = (ResourceObject) ((Constructor) resourceJSonConstructors.get(resourceType)).newInstance(content);
					// This path expects {"body":{...},"headers":{...},"links":{...}}. "headers"
					// and its "Location" are required, and a missing "body" makes the method
					// return null.
					JSONObject header = json.getJSONObject(TAG_HEADER);

					//copy etag
					resourceObject.setETag(header.optString(TAG_ETAG));

					//copy uri
					resourceObject.setUri(getPathFromLocation(baseUri, header.getString(TAG_LOCATION)));

					//copy last sync time
					resourceObject.setLastSyncTime(lastSyncTime);

					//copy headers
					Iterator iter = header.keys();
					String headerName;

					while (iter.hasNext())
					{
						headerName = (String) iter.next();

						resourceObject.getHeaders().put(headerName, header.get(headerName).toString());
					}

					//copy links
					JSONObject links = json.optJSONObject(TAG_LINKS);

					if (links != null)
					{
						Iterator iter1 = links.keys();
						ResourceLink link;

						String name;
						JSONObject linkObject;

						while (iter1.hasNext())
						{
							link = new ResourceLink();

							name = (String) iter1.next();
							link.setName(name);

							linkObject = links.getJSONObject(name);
							link.setRelType(linkObject.getString("rel"));
							link.setUri(linkObject.getString("href"));

							resourceObject.getLinks().add(link);
						}
					}
					//set resource to readonly
					resourceReadonlyField.setBoolean(resourceObject, true);
				}
			}
		}

		return resourceObject;
	}

	/**
	 * Serializes a ResourceObject to a JSON string
	 * @param resourceObject resource object that must be synchronized
	 * @return JSON string
	 */
	public static String serializeResourceObject(ResourceObject resourceObject) throws JSONException
	{
		JSONObject jsonObject = new JSONObject();

		resourceObject.populateJsonObject(jsonObject);

		return jsonObject.toString();
	}

	/**
	 * Creates a ResourceCollection based on the JSon stored content
	 * @param baseUri current request URL
	 * @param collectionType ResourceCollection subclass (MUST BE REGISTERED)
	 * @param resourceType ResourceObject subclass (MUST BE REGISTERED)
	 * @param json the json object returned by the server
	 * @param path path on the server for the object (uri)
	 * @param lastSyncTime time to be set in the resource
	 * @param etag etag to be set in the resource
	 * @param entriesName name of the collection element in the returned JSON object
	 * @return newly created resource
	 */
	public static ResourceCollection createResourceCollectionFromJSon(String baseUri, Class collectionType, Class resourceType, JSONObject json, String path, Date lastSyncTime, String etag, String entriesName, Map headers, Response response) throws Exception
	{
		if (!collectionJSonConstructors.containsKey(collectionType))
		{
			throw new IllegalArgumentException(collectionType.getName() + " is not a registered ResourceCollection");
		}

		JSONArray jsonArr;
		List resources;
		ResourceCollection collection;

		if (response.getHeaders().containsKey("X-Resource-Type"))
		{
			// Special handling for ADFbcRest resource.
			String key;
			resources = new ArrayList();
			{
				// Get to 'innerArray'
				Iterator keysIterator = json.keys();
				while (keysIterator.hasNext())
				{
					key = (String) keysIterator.next();
					jsonArr = json.optJSONArray(key);
					if (jsonArr != null)
					{
						// The first array-valued key in iteration order holds the entries and
						// becomes the entries property name. If no key holds an array, the
						// collection is empty and keeps the caller's entriesName.
						entriesName = key;
						for (int i = 0; i < jsonArr.length(); i++)
						{
							JSONObject obj = jsonArr.getJSONObject(i);
							// Items share the collection's response, so a Location header on that
							// response takes precedence over each item's self link and is given to
							// every item.
							ResourceObject resource = createADFbcResourceObjectFromJSon(obj, false, lastSyncTime, response);
							resources.add(resource);
						}
						break;
					}
				}
			}

			collection = (ResourceCollection) ((Constructor) collectionJSonConstructors.get(collectionType)).newInstance(resources);
			collection.setLastSyncTime(lastSyncTime);
			collection.setETag(etag);
			collection.setUri(path);
			collection.setElementType(resourceType.getName());
			collection.setEntriesPropertyName(entriesName);

			Iterator keysIterator = json.keys();
			while (keysIterator.hasNext())
			{
				key = (String) keysIterator.next();
				if (key.equals(entriesName))
					continue;
				// All other top-level keys become collection properties.
				collection.getCollectionProperties().put(key, json.get(key));

			}
		}
		else
		{
			// if the synchronizer worker is known and we know we use MCS in this case we assume the JSon is MCS like and use the mcs specific deserializer
			if (SynchronizerWorkerManager.getManager().getSynchronizerWorker() != null && SynchronizerWorkerManager.getManager().getSynchronizerWorker().isMCSMode())
			{

				jsonArr = (JSONArray) json.get("items");
				JSONArray etagsArr = (JSONArray) json.get("etags");
				JSONArray urisArr = (JSONArray) json.get("uris");

				// items, etags and uris are parallel arrays and must have equal length. Index i of
				// each describes the same resource.
				if ((jsonArr == null) || (etagsArr == null) || (urisArr == null) || (jsonArr.length() != etagsArr.length()) || (jsonArr.length() != urisArr.length()))
					throw new IllegalArgumentException("Ther returned JSON does not contain the right ietms, etags and uris arrays.");

				resources = new ArrayList();

				for (int i = 0; i < jsonArr.length(); i++)
				{
					JSONObject obj = jsonArr.getJSONObject(i);
					// A JSON null in etags leaves that item without an etag.
					ResourceObject resource = createMcsResourceObjectFromJSon(obj, (etagsArr.isNull(i) ? null : etagsArr.getString(i)), urisArr.getString(i), lastSyncTime, null);
					resources.add(resource);
				}

				// This branch always builds a plain ResourceCollection, whatever collectionType
				// was registered.
				collection = new ResourceCollection(resources);
				collection.setLastSyncTime(lastSyncTime);
				collection.setETag(etag);
				collection.setUri(path);
				collection.setElementType(resourceType.getName());
				collection.setEntriesPropertyName("items");

				Iterator keysIterator = json.keys();
				while (keysIterator.hasNext())
				{
					String key = (String) keysIterator.next();
					if (!key.equals("items") && !key.equals("etags") && !key.equals("uris"))
					{
						collection.getCollectionProperties().put(key, json.get(key));
					}
				}
			}
			else
			{

				jsonArr = (JSONArray) json.get(TAG_CONTENT);
				resources = new ArrayList();

				for (int i = 0; i < jsonArr.length(); i++)
				{
					JSONObject obj = jsonArr.getJSONObject(i);
					// Each element must itself have the body/headers shape. An element without
					// "body" adds a null entry to the list.
					ResourceObject resource = createResourceObjectFromJSon(baseUri, resourceType, obj, lastSyncTime, response);
					resources.add(resource);
				}

				collection = (ResourceCollection) ((Constructor) collectionJSonConstructors.get(collectionType)).newInstance(resources);
				collection.setLastSyncTime(lastSyncTime);
				collection.setETag(etag);
				collection.setUri(path);
				collection.setElementType(resourceType.getName());
				collection.setEntriesPropertyName(entriesName);

				JSONObject header = json.getJSONObject(TAG_HEADER);

				//copy headers
				Iterator iter = header.keys();
				String headerName;

				while (iter.hasNext())
				{
					headerName = (String) iter.next();

					collection.getHeaders().put(headerName, header.get(headerName).toString());
				}

				//copy links
				JSONObject links = json.optJSONObject(TAG_LINKS);

				if (links != null)
				{
					Iterator iter1 = links.keys();
					ResourceLink link;

					String name;
					JSONObject linkObject;

					while (iter1.hasNext())
					{
						link = new ResourceLink();

						name = (String) iter1.next();
						link.setName(name);

						linkObject = links.getJSONObject(name);
						link.setRelType(linkObject.getString("rel"));
						link.setUri(linkObject.getString("href"));

						collection.getLinks().add(link);
					}
				}
				if (headers.containsKey(CollectionPropertiesHeader))
				{
					// The first value of this response header must be JSON object text. Its keys
					// become collection properties.
					JSONObject collectionProperties = new JSONObject((String) ((List) headers.get(CollectionPropertiesHeader)).get(0));

					Iterator keysIterator = collectionProperties.keys();
					while (keysIterator.hasNext())
					{
						String key = (String) keysIterator.next();
						collection.getCollectionProperties().put(key, collectionProperties.get(key));
					}
				}
			}
		}
		// headers must not be null on any path. They are applied last, so they replace same-named
		// entries copied from the body's "headers".
		copyHeadersToResource(headers, collection);

		return collection;
	}

	public static void copyHeadersToResource(Map headers, SyncResource resource)
	{
		Iterator headerNamesIterator = headers.keySet().iterator();
		String header;

		while (headerNamesIterator.hasNext())
		{
			header = (String) headerNamesIterator.next();

			// Header maps may contain a null or empty name, which is skipped. Values must be
			// Strings, and only the first one is used.
			if (header == null || header.length() == 0)
			{
				continue;
			}

			String value = (String) ((List) headers.get(header)).get(0);
			resource.getHeaders().put(header, value.toString());
		}
	}

	public static ResourceObject cloneResourceObjectForWrite(ResourceObject resourceObject)
	{
		try
		{
			HashMap propertyValues = getResourceValues(resourceObject);

			// The clone is rebuilt from the value map with markReadonly false. Reflection or JSON
			// failures surface as SyncException.
			return (ResourceObject) createResourceWithValues(resourceObject.getClass(), propertyValues, false);
		}
		catch (Exception ex)
		{
			throw new SyncException(ex);
		}
	}

	public static ResourceCollection cloneResourceCollectionForWrite(ResourceCollection resourceCollection)
	{
		try
		{
			HashMap propertyValues = getResourceValues(resourceCollection);

			return (ResourceCollection) createResourceWithValues(resourceCollection.getClass(), propertyValues, false);
		}
		catch (Exception ex)
		{
			throw new SyncException(ex);
		}
	}

	/**
	 * Unlike the other clone methods, failures propagate unwrapped.
	 */
	public static ResourceFile cloneResourceFileForWrite(ResourceFile resourceFile) throws Exception
	{
		HashMap propertyValues = getResourceValues(resourceFile);

		return (ResourceFile) createResourceWithValues(resourceFile.getClass(), propertyValues, false);
	}

	public static String getPathFromLocation(String baseUri, String location)
	{
		// With baseUri "/mobile/base" and location "/mobile/base/items/7" this returns "items/7".
		// A location without the prefix is returned unchanged.
		if (location.startsWith(baseUri))
		{
			location = location.substring(baseUri.length());

			if (location.startsWith("/"))
			{
				location = location.substring(1);
			}
		}

		return location;
	}

	/**
	 * Builds the property map for a type once and memoizes it in resourceProperties. A property
	 * exists only when a public getter and a public void setter are declared on the same class
	 * with the same type from validPropertyTypes.
	 */
	private HashMap registerProperties(Class type)
	{
		if (resourceProperties.containsKey(type))
		{
			return (HashMap) resourceProperties.get(type);
		}

		HashMap properties = new HashMap();
		HashMap getterTypes = new HashMap();
		HashMap setterTypes = new HashMap();

		HashMap getters = new HashMap();
		HashMap setters = new HashMap();

		Method[] methods = type.getDeclaredMethods();
		Method method;

		String name;
		String propertyName;
		Class propertyType;

		for (int i = 0; i < methods.length; i++)
		{
			method = methods[i];
			name = method.getName();

			// property accessors can only be public
			if ((method.getModifiers() & (Modifier.PUBLIC)) == 0 || name.length() < 4)
			{
				continue;
			}

			// The property name is the method name without its three-letter prefix, so
			// getTitle/setTitle give "Title". Names shorter than four characters were skipped
			// above, so bare "get" or "set" never qualify.
			propertyName = name.substring(3);

			// Only "get" counts as a getter prefix, so boolean "is" accessors never become
			// properties.
			if (name.startsWith("get"))
			{
				// accesors have 0 parameters
				if (method.getParameterTypes().length != 0)
				{
					continue;
				}

				propertyType = method.getReturnType();

				// see if the property type is a valid type (the property must be one of the reuired types)
				if (validPropertyTypes.contains(propertyType))
				{
					getterTypes.put(propertyName, propertyType);
					getters.put(propertyName, method);
				}
			}
			else if (name.startsWith("set"))
			{
				if (method.getParameterTypes().length != 1)
				{
					continue;
				}
				if (method.getReturnType() != Void.TYPE)
				{
					continue;
				}

				propertyType = method.getParameterTypes()[0];

				if (validPropertyTypes.contains(propertyType))
				{
					setterTypes.put(propertyName, propertyType);
					setters.put(propertyName, method);
				}
			}
		}

		//list all the properties
		Iterator getterIterator = getterTypes.keySet().iterator();
		while (getterIterator.hasNext())
		{
			propertyName = (String) getterIterator.next();

			//check if property has both an accessor and a modifier
			if (!setterTypes.containsKey(propertyName) || ((Class) getterTypes.get(propertyName)) != ((Class) setterTypes.get(propertyName)))
			{
				continue;
			}

			// Getter and setter types must match exactly, so a getter returning long paired with a
			// setter taking int is dropped.
			properties.put(propertyName, new ResourceProperty((Class) getterTypes.get(propertyName), (Method) getters.get(propertyName), (Method) setters.get(propertyName)));
		}

		//add artificial headers property
		if (type == SyncResource.class)
		{
			// The Headers, Links and CollectionProperties entries have null getter and setter.
			// Callers must skip them by name and handle them separately, as getResourceValues and
			// createResourceWithValues do.
			properties.put(HeadersPropertyName, new ResourceProperty(String.class, null, null));
		}

		//add artificial links property
		if (type == ResourceObject.class || type == ResourceCollection.class)
		{
			properties.put(LinksPropertyName, new ResourceProperty(String.class, null, null));
		}

		//add artificial collection properties property
		if (type == ResourceCollection.class)
		{
			properties.put(CollectionPropertiesPropertyName, new ResourceProperty(String.class, null, null));
		}

		//register the base types as weel
		Class baseType = type.getSuperclass();

		// Every ancestor up to Object is registered too, and its properties are merged in after
		// the type's own. A base class property therefore replaces a subclass property of the same
		// name.
		while (baseType != Object.class)
		{
			properties.putAll(registerProperties(baseType));
			baseType = baseType.getSuperclass();
		}

		resourceProperties.put(type, properties);

		return properties;
	}

	private static JSONObject getJSonObjectForLinks(List links) throws JSONException
	{
		JSONObject linksJSon = null;

		// Returns null, not an empty object, for a null or empty list. Links with duplicate names
		// keep only the last.
		if (links != null && links.size() != 0)
		{
			linksJSon = new JSONObject();
			ResourceLink link;
			JSONObject linkJSon;

			for (int i = 0; i < links.size(); i++)
			{
				link = (ResourceLink) links.get(i);

				linkJSon = new JSONObject();
				linkJSon.put("rel", link.getRelType());
				linkJSon.put("href", link.getUri());

				linksJSon.put(link.getName(), linkJSon);
			}
		}
		return linksJSon;
	}

	public static void populateJSonObjectForLinks(JSONObject json, List links) throws JSONException
	{
		JSONObject linksJSon = null;

		if (links != null && links.size() != 0)
		{
			linksJSon = new JSONObject();
			ResourceLink link;
			JSONObject linkJSon;

			for (int i = 0; i < links.size(); i++)
			{
				link = (ResourceLink) links.get(i);

				linkJSon = new JSONObject();
				linkJSon.put("rel", link.getRelType());
				linkJSon.put("href", link.getUri());

				linksJSon.put(link.getName(), linkJSon);

				//in case we have copied the link resources also, add them
				Object resource = link.getResolvedResource();
				if (resource != null && (resource instanceof ResourceObject || resource instanceof ResourceCollection))
				{
					JSONObject expandedObject = new JSONObject();
					if (resource instanceof ResourceObject)
						((ResourceObject) resource).populateJsonObject(expandedObject);
					else
						((ResourceCollection) resource).populateJSonObject(expandedObject);

					// A resolved link target is expanded under the link's name at the top level of
					// json, beside "links". It replaces any existing key of that name.
					json.put(link.getName(), expandedObject);
				}
			}

			// Nothing is written when there are no links.
			json.put(TAG_LINKS, linksJSon);
		}
	}
}
