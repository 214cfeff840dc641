/*
 * Holds the caching and network policy for a synchronizer request, as plain integer codes. Each
 * option group uses its own hundred range: fetch 1xx, expiration 2xx, eviction 3xx, update 4xx.
 * The setters do not validate, so any int can be stored.
 */
package oracle.mobile.cloud.internal;

public final class SyncPolicy
{
    // Fetching policy options.
    public final static int FETCH_POLICY_FETCH_FROM_CACHE = 100;
    public final static int FETCH_POLICY_FETCH_FROM_SERVICE = 101;
    public final static int FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE = 102;
    public final static int FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY = 103;
    public final static int FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS = 104;
    public final static int FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH = 105;
    // Fetch from cache and refresh cache.
    public final static int FETCH_POLICY_FETCH_WITH_REFRESH = 106;
      
    // Expiration policy options.
    public final static int EXPIRATION_POLICY_EXPIRE_ON_RESTART = 200;
    public final static int EXPIRATION_POLICY_NEVER_EXPIRE = 201;
    public final static int EXPIRATION_POLICY_EXPIRE_AFTER = 202;
    
    // Eviction policy options.
    public final static int EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP = 300;
    public final static int EVICTION_POLICY_MANUAL_EVICTION = 301;
    
    // Update policy options.
    public final static int UPDATE_POLICY_UPDATE_IF_ONLINE = 400;
    public final static int UPDATE_POLICY_QUEUE_IF_OFFLINE = 401;
    
    /**
     * By default a policy fetches from the service, never expires, evicts only manually and
     * updates only when online.
     */
    private int fetchPolicy = FETCH_POLICY_FETCH_FROM_SERVICE;
    private int expirationPolicy = EXPIRATION_POLICY_NEVER_EXPIRE;
    private int evictionPolicy = EVICTION_POLICY_MANUAL_EVICTION;
    private int updatePolicy = UPDATE_POLICY_UPDATE_IF_ONLINE;
    /**
     * Integer.MAX_VALUE is the largest int value.
     */
    private int expireAfter = Integer.MAX_VALUE;
    /**
     * Not part of the five-argument constructor. It is set only through setNoCache or copy.
     */
    private boolean noCache = false;
    
    public SyncPolicy()
    {
        super();
    }
    
    /**
     * Note the argument order: expireAfter comes third, between the expiration and eviction
     * policies, unlike the field order.
     */
    public SyncPolicy( int fetchPolicy, int expirationPolicy, int expireAfter, int evictionPolicy, int updatePolicy )
    {
        super();
        this.fetchPolicy = fetchPolicy;
        this.expirationPolicy = expirationPolicy;
        this.expireAfter = expireAfter;
        this.evictionPolicy = evictionPolicy;
        this.updatePolicy = updatePolicy;
    }
    
    /**
     * The remaining settings keep the defaults of the no-argument constructor.
     */
    public static SyncPolicy fetchFromCacheOnlyPolicy() {
        SyncPolicy returnPolicy = new SyncPolicy();
        returnPolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE);
        return returnPolicy;
    }

    public static SyncPolicy fetchFromServicePolicy() {
        SyncPolicy returnPolicy = new SyncPolicy();
        returnPolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE);
        return returnPolicy;
    }
    
    /**
     * Pairs fetching from the service with eviction of expired resources at startup. Expiration
     * itself stays at the default of never expiring.
     */
    public static SyncPolicy fetchFromServiceEvictOnExpiryAtStartupPolicy(){
    	SyncPolicy returnPolicy = new SyncPolicy();
    	returnPolicy.setFetchPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE);
    	returnPolicy.setEvictionPolicy(SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP);
    	return returnPolicy;
    }
    
    public int getFetchPolicy()
    {
        return fetchPolicy;
    }
    
    public void setFetchPolicy(int fetchPolicy)
    {
        this.fetchPolicy = fetchPolicy;
    }
    
    public int getExpirationPolicy()
    {
        return expirationPolicy;
    }
    
    public void setExpirationPolicy(int expirationPolicy)
    {
        this.expirationPolicy = expirationPolicy;
    }
    
    public int getEvictionPolicy()
    {
        return evictionPolicy;
    }
    
    public void setEvictionPolicy(int evictionPolicy)
    {
        this.evictionPolicy = evictionPolicy;
    }
    
    public int getUpdatePolicy() {
        return updatePolicy;
    }
    
    public void setUpdatePolicy( int updatePolicy )
    {
        this.updatePolicy = updatePolicy;
    }
    
    public int getExpireAfter()
    {
        return expireAfter;
    }
    
    public void setExpireAfter(int expireAfter)
    {
        this.expireAfter = expireAfter;
    }
    
    public void setNoCache( boolean noCache )
    {
        this.noCache = noCache;
    }
    
    public boolean getNoCache()
    {
        return noCache;
    }
    
    /**
     * Performs a copy of this SyncPolicy object and return the copy.
     * @return a copy of this object.
     */
    public SyncPolicy copy()
    {
    	// noCache has to be copied separately because the constructor does not take it. Without
    	// this step the copy would fall back to false.
    	SyncPolicy returnPolicy = new SyncPolicy(getFetchPolicy(), getExpirationPolicy(),
    			                                 getExpireAfter(),getEvictionPolicy(),getUpdatePolicy());
    	returnPolicy.setNoCache(getNoCache());
    	return returnPolicy;
    }
}
