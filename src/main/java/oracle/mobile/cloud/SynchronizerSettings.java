package oracle.mobile.cloud;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.mobile.cloud.internal.ConfigFileHelper;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.concrete.Platform;

/**
 * The settings of a synchronizer, set in code or read from the configuration XML. Each setting of
 * the XML is an element named after it under the root element, beside a Policies element with the
 * server groups, their path policies and the default policy.
 */
public class SynchronizerSettings
{
    /**
     * Root element of the configuration XML.
     */
    public static final String ROOT_ELEMENT = "SynchronizerSettings";

    private String baseURL;
    private String syncServerURL;
    private String tenantName;
    private String username;
    private String password;
    private String appId;
    private String fileStorageFolderPath;
    private long maxCacheSize = 100L * 1024 * 1024;
    private boolean enableEncryption = false;
    private String fileEncryptionKey;
    private boolean lazyPersistence = false;
    /**
     * One of the PERIODIC_REFRESH_POLICY_* names of ConfigFileHelper's policy dictionary.
     */
    private String periodicRefreshPolicy = "PERIODIC_REFRESH_POLICY_REFRESH_NONE";
    /**
     * In milliseconds.
     */
    private long periodicRefreshInterval = 60000L;
    private SyncPolicy defaultPolicy = new SyncPolicy();
    /**
     * Server groups (ConfigFileHelper.ServerGroup) with their path policies and redirect URLs.
     */
    private List serverGroups = new ArrayList();

    public SynchronizerSettings()
    {
    }

    /**
     * Takes the settings from a loaded configuration; a setting it does not hold keeps its default.
     */
    public SynchronizerSettings(ConfigFileHelper config)
    {
        defaultPolicy = config.getDefaultPolicy();
        serverGroups = config.getServerGroups();
        baseURL = config.getString("BaseURL", baseURL);
        syncServerURL = config.getString("SyncServerURL", syncServerURL);
        tenantName = config.getString("TenantName", tenantName);
        username = config.getString("Username", username);
        password = config.getString("Password", password);
        appId = config.getString("AppId", appId);
        fileStorageFolderPath = config.getString("FileStorageFolderPath", fileStorageFolderPath);
        maxCacheSize = config.getLong("MaxCacheSize", maxCacheSize);
        enableEncryption = config.getBoolean("EnableEncryption", enableEncryption);
        fileEncryptionKey = config.getString("FileEncryptionKey", fileEncryptionKey);
        lazyPersistence = config.getBoolean("LazyPersistence", lazyPersistence);
        periodicRefreshPolicy = config.getString("PeriodicRefreshPolicy", periodicRefreshPolicy);
        periodicRefreshInterval = config.getLong("PeriodicRefreshInterval", periodicRefreshInterval);
    }

    /**
     * Reads the settings from a configuration XML through the platform.
     */
    public static SynchronizerSettings load(InputStream in)
    {
        ConfigFileHelper config = Platform.getInstance().loadXML(in, ROOT_ELEMENT);
        if (config == null)
        {
            throw new SyncException("Unable to read the synchronizer settings");
        }
        return new SynchronizerSettings(config);
    }

    public String getBaseURL()
    {
        return baseURL;
    }

    public void setBaseURL(String baseURL)
    {
        this.baseURL = baseURL;
    }

    /**
     * The URL that redirected requests lead to; the base URL when none is set.
     */
    public String getSyncServerURL()
    {
        return syncServerURL != null ? syncServerURL : baseURL;
    }

    public void setSyncServerURL(String syncServerURL)
    {
        this.syncServerURL = syncServerURL;
    }

    public String getTenantName()
    {
        return tenantName;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getAppId()
    {
        return appId;
    }

    public String getFileStorageFolderPath()
    {
        return fileStorageFolderPath;
    }

    public long getMaxCacheSize()
    {
        return maxCacheSize;
    }

    public void setMaxCacheSize(long maxCacheSize)
    {
        this.maxCacheSize = maxCacheSize;
    }

    public boolean isEnableEncryption()
    {
        return enableEncryption;
    }

    public void setEnableEncryption(boolean enableEncryption)
    {
        this.enableEncryption = enableEncryption;
    }

    /**
     * The key set in the settings, else the platform's generated key.
     */
    public String getFileEncryptionKey()
    {
        return fileEncryptionKey != null ? fileEncryptionKey : Platform.getInstance().getFileEncryptedKey();
    }

    public boolean isLazyPersistence()
    {
        return lazyPersistence;
    }

    public void setLazyPersistence(boolean lazyPersistence)
    {
        this.lazyPersistence = lazyPersistence;
    }

    public String getPeriodicRefreshPolicy()
    {
        return periodicRefreshPolicy;
    }

    public void setPeriodicRefreshPolicy(String periodicRefreshPolicy)
    {
        this.periodicRefreshPolicy = periodicRefreshPolicy;
    }

    public long getPeriodicRefreshInterval()
    {
        return periodicRefreshInterval;
    }

    public void setPeriodicRefreshInterval(long periodicRefreshInterval)
    {
        this.periodicRefreshInterval = periodicRefreshInterval;
    }

    public SyncPolicy getDefaultPolicy()
    {
        return defaultPolicy;
    }

    public void setDefaultPolicy(SyncPolicy defaultPolicy)
    {
        this.defaultPolicy = defaultPolicy;
    }

    public List getServerGroups()
    {
        return serverGroups;
    }

    public void addServerGroup(ConfigFileHelper.ServerGroup group)
    {
        serverGroups.add(group);
    }
}
