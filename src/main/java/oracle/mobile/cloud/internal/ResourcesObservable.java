/*
 * Keeps a list of ResourceObserver with no duplicates and passes create, update and delete events
 * to each of them in the order they were added. Adding and removing run under this object's lock.
 * Each notify method takes a synchronized array snapshot and then calls the observers outside the
 * lock. An observer may therefore add or remove observers inside a callback; the change counts
 * from the next event on.
 */
package oracle.mobile.cloud.internal;

import java.util.ArrayList;
import java.util.List;

import oracle.mobile.cloud.maf.ResourceObserver;

/**
 * Keeps a list of resource observers and tells each of them about created, updated and deleted
 * resources.
 */
public class ResourcesObservable
{
    private List observers = new ArrayList();

    public synchronized void addObserver(ResourceObserver observer)
    {
        // A null observer is ignored, and one already in the list is not added again, so each
        // registered observer hears an event once.
        if (observer != null && !observers.contains(observer))
        {
            observers.add(observer);
        }
    }

    public synchronized void deleteObserver(ResourceObserver observer)
    {
        observers.remove(observer);
    }

    private synchronized ResourceObserver[] getObservers()
    {
        // The array is a copy, so later changes to the list never affect a notification round
        // already in progress.
        return (ResourceObserver[]) observers.toArray(new ResourceObserver[observers.size()]);
    }

    public void notifyOnCreate(ResourceObject resource)
    {
        ResourceObserver[] list = getObservers();
        for (int i = 0; i < list.length; i++)
        {
            list[i].onCreate(resource);
        }
    }

    public void notifyOnCreate(ResourceCollection resource)
    {
        ResourceObserver[] list = getObservers();
        for (int i = 0; i < list.length; i++)
        {
            list[i].onCreate(resource);
        }
    }

    public void notifyOnUpdate(ResourceObject resource)
    {
        ResourceObserver[] list = getObservers();
        for (int i = 0; i < list.length; i++)
        {
            list[i].onUpdate(resource);
        }
    }

    public void notifyOnUpdate(ResourceCollection resource)
    {
        ResourceObserver[] list = getObservers();
        for (int i = 0; i < list.length; i++)
        {
            list[i].onUpdate(resource);
        }
    }

    public void notifyOnDelete(String uri)
    {
        ResourceObserver[] list = getObservers();
        for (int i = 0; i < list.length; i++)
        {
            list[i].onDelete(uri);
        }
    }
}
