/*
 * Common state for every synchronized resource: URI, ETag, sync time, state, expiry and eviction
 * settings, and headers. Every setter calls verifyWritable first, so a read-only instance rejects
 * changes and must be cloned through cloneForWrite before it is modified. Subclasses supply the
 * content through getDataStream.
 */
package oracle.mobile.cloud.internal;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class SyncResource
{
    private String uri;
    private String etag;
    private Date lastSyncTime;
    private long state;
    private boolean readonly = false;
    private int expirationPolicy;
    private int evictionPolicy;
    private Date nextExpiryAt;
    private int expireAfter;
    private Map headers = new HashMap();
    
    /**
     * Throws IllegalStateException when readonly is true. This is the guard that every setter
     * below relies on.
     */
    protected void verifyWritable()
    {
        if (readonly) {
            throw new IllegalStateException("This object is readonly, call cloneForWrite() to obtain a writable copy");
        }
    }
    
    public String getUri() {
        return uri;
    }
    
    public void setUri( String uri )
    {
        verifyWritable();
        this.uri = uri;
    }
    
    public String getETag() {
        return etag;
    }
    
    public void setETag( String etag )
    {
        verifyWritable();
        this.etag = etag;
    }
    
    public Date getLastSyncTime() {
        return lastSyncTime;
    }
    
    public void setLastSyncTime( Date syncTime )
    {
        verifyWritable();
        lastSyncTime = syncTime;
    }
    
    /**
     * Returns the live map without the writability check, so headers can change even on a
     * read-only instance.
     */
    public Map getHeaders() {
        return headers;
    }
    
    public long getState() {
        return state;
    }
    
    public void setState( long state )
    {
        verifyWritable();
        this.state = state;
    }
    
    public int getExpirationPolicy()
    {
        return expirationPolicy;
    }
    
    public void setExpirationPolicy(int expirationPolicy)
    {
        verifyWritable();
        this.expirationPolicy = expirationPolicy;
    }
    
    public int getEvictionPolicy()
    {
        return evictionPolicy;
    }
    
    public void setEvictionPolicy(int evictionPolicy)
    {
        verifyWritable();
        this.evictionPolicy = evictionPolicy;
    }
    
    public Date getNextExpiryAt()
    {
        return nextExpiryAt;
    }
    
    public void setNextExpiryAt( Date nextExpiryAt )
    {
        verifyWritable();
        this.nextExpiryAt = nextExpiryAt;
    }
    
    public int getExpireAfter()
    {
        return expireAfter;
    }
    
    public void setExpireAfter(int expireAfter)
    {
        verifyWritable();
        this.expireAfter = expireAfter;
    }
    
    /**
     * Returns the runtime class name, for example "oracle.mobile.cloud.internal.ResourceFile" for
     * a file resource.
     */
    public String getResourceType()
    {
    	return getClass().getName();
    }
    
    /**
     * The argument is discarded, so getResourceType always reports the runtime class.
     */
    public void setResourceType(String resourceType)
    {
    }

    abstract public InputStream getDataStream() throws Exception;
}
