/*
 * Holds the sign-in details for one user: tenant, user name, password, app id and base URL, all
 * set by the single constructor. Each getter returns null when its field is null and otherwise the
 * value trimmed at both ends, so " t1 " comes back as "t1".
 */
package oracle.mobile.cloud.internal.auth;

public class Identity {
   
    private String mPassword = "";
    private String mTenantName = "";
    private String mUser = "";
    /**
     * The constructor assigns all five fields, so these defaults are replaced on every
     * construction.
     */
    private String mAppId = "0";
    private String mBaseURL = null;

    public Identity (String tenantName, String username, String password, String appid, String baseURL)
    {
        mPassword = password;
        mTenantName = tenantName;
        mUser = username;
        mAppId = appid;
        mBaseURL = baseURL;
    }

    public String getPassword ()
    {
        if (mPassword == null)
        {
            return null;
        }

        return mPassword.trim ();
    }

    public String getTenantName ()
    {
        if (mTenantName == null)
        {
            return null;
        }

        return mTenantName.trim ();
    }

    public String getUserName ()
    {
        if (mUser == null)
        {
            return null;
        }

        return mUser.trim ();
    }

    public String getAppId ()
    {
        if (mAppId == null)
        {
            return null;
        }

        return mAppId.trim ();
    }

    public String getBaseURL ()
    {
        if (mBaseURL == null)
        {
            return null;
        }

        return mBaseURL.trim ();
    }
}
