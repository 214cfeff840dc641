package oracle.mobile.cloud.internal.utils;

/**
 * This class contains
 * static final fields that are used frequently
 *
 */
final public class Constants {

    /**
     * Default constructor
     * Making this private because this class does not require instantiation
     * of objects
     */
    private Constants() {}

    /**
     * Error code for all failed requests
     */
    public static final int REQUEST_FAILED = -1;

    /**
     * HTTP Status Code for the success request
     */
    public static final int REQUEST_SUCCESS_CODE = 200;
    /**
     * HTTP Status Code for the creation of a resource
     */
    public static final int CREATED = 201;
    /**
     * HTTP Status Code for the deletion of a resource
     */
    public static final int DELETED = 204;
    /**
     * HTTP Status Code for NOT MODIFIED requests
     */
    public static final int NOT_MODIFIED = 304;
    /**
     * HTTP Status Code for requests to missing resources
     */
    public static final int NOT_FOUND = 404;
    /**
     * HTTP Status Code for multiple choices
     */
    public static final int MULTIPLE_CHOICES = 300;
}
