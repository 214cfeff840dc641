package oracle.mobile.cloud.internal.rest;

public final class RestValues {
    
    public final static String METHOD_EXTRA = "com.exemple.rest.service.METHOD_EXTRA";
    public static final String METHOD_GET = "GET";
    public static final String RESOURCE_TYPE_EXTRA = "com.exemple.rest.service.RESOURCE_TYPE_EXTRA";
    public static final String RESOURCE_URI_EXTRA = "com.exemple.rest.service.RESOURCE_URI_EXTRA";
    /**
     * Resource type codes 1 to 4; each must stay distinct.
     */
    public static final int RESOURCE_TYPE_DRIVE = 1;
    public static final int RESOURCE_TYPE_ACTIVITY = 2;
    public static final int RESOURCE_TYPE_ITEM = 3;
    public static final int RESOURCE_TYPE_MEMBER = 4;

    public final static String SERVICE_CALLBACK = "com.example.rest.service.SERVICE_CALLBACK";
    
    /**
     * Extra field that holds the Intent used to initiate the request
     */
    public final static String ORIGINAL_INTENT_EXTRA = "com.example.rest.service.ORIGINAL_INTENT_EXTRA";
    
    /**
     * Value representing an invalid request.
     */
    public final static int REQUEST_INVALID = -1;
    
    /**
     * String field for holding the REST call results.
     */
    public final static String DATA_EXTRA = "com.example.rest.service.RESOURCE_DATA";
}
