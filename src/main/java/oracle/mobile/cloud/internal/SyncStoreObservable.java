/*
 * Declares an empty subclass of ResourcesObservable that adds no members and keeps its inherited
 * behavior unchanged.
 */
package oracle.mobile.cloud.internal;

public class SyncStoreObservable extends ResourcesObservable
{
}
