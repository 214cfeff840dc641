/*
 * A named, typed link from one resource to a URI, holding an optional resolved target. The
 * REL_TYPE constants give the relation strings self, canonical, parent and child for relType.
 */
package oracle.mobile.cloud.internal;

public class ResourceLink
{
    public static String REL_TYPE_SELF = "self";
    public static String REL_TYPE_CANONICAL = "canonical";
    public static String REL_TYPE_PARENT = "parent";
    public static String REL_TYPE_CHILD = "child";
  
    private String name;
    private String relType;
    private String uri;
    /**
     * Holds the resource set through setResolvedResource. Nothing in this class fills it, so it
     * stays null until a caller sets it.
     */
    private SyncResource resolvedResource;
    
    public ResourceLink()
    {
    }
    
    public ResourceLink(String name, String relType, String uri)
    {
        this.name = name;
        this.relType = relType;
        this.uri = uri;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getRelType()
    {
        return relType;
    }
    
    public void setRelType( String relType )
    {
        this.relType = relType;
    }
    
    public String getUri() {
        return uri;
    }
    
    public void setUri( String uri )
    {
        this.uri = uri;
    }

    public SyncResource getResolvedResource() {
        return resolvedResource;
    }
    
    public void setResolvedResource( SyncResource resource )
    {
        this.resolvedResource = resource;
    }
}
