package oracle.mobile.cloud.maf;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceObject;

/**
 * Hears about resources that are created, updated or deleted. Every callback does nothing here,
 * so subclasses override only the ones they need.
 */
public class ResourceObserver
{
    public void onCreate(ResourceObject resource)
    {
    }

    public void onCreate(ResourceCollection resource)
    {
    }

    public void onUpdate(ResourceObject resource)
    {
    }

    public void onUpdate(ResourceCollection resource)
    {
    }

    public void onDelete(String uri)
    {
    }
}
