package oracle.mobile.cloud.internal.storage;

import oracle.mobile.cloud.files.ActivityResource;
import oracle.mobile.cloud.files.DriveResource;
import oracle.mobile.cloud.files.ItemHistoryResource;
import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.files.MemberResource;
import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceObject;

/**
 * Registry of the classes the store can persist, split into single resources and collections.
 */
public class ResourceContainer {

  // Keep a list of resource types that can be stored in the store
	private static Class[] mResourceTypes = new Class[] {
	  ResourceObject.class,
		DriveResource.class,
		ActivityResource.class,
		ItemResource.class,
		ItemHistoryResource.class,
		MemberResource.class,
		JsonResourceObject.class
	};
	
	// Keep a list of resource collection types that can be stored in the store
	private static Class[] mResourceCollectionTypes = new Class[] {
		ResourceCollection.class
	};
	
	/**
	 * Empty private constructor
	 */
	private ResourceContainer() {
	}
	
	/**
	 * Get all resource types
	 */
	public static final Class[] getResourceTypes(){
		// Returns the shared array itself, so any change a caller makes affects every caller.
		return mResourceTypes;
	}

	
	/**
	 * Get all resource collection types
	 */
	public static final Class[] getResourceCollectionTypes(){
		return mResourceCollectionTypes;
	}
}
