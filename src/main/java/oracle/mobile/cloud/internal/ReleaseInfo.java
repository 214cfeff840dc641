package oracle.mobile.cloud.internal;

/**
 * API release information.
 */
public class ReleaseInfo {

    /**
     * Release ID.
     */
    public final static String releaseID = "v1.2.11.14.0";

}
