/*
 * Declares an empty subclass of ResourceObserver that adds no members and keeps its inherited
 * behavior unchanged.
 */
package oracle.mobile.cloud.internal;

import oracle.mobile.cloud.maf.ResourceObserver;

public class SyncStoreObserver extends ResourceObserver
{
}
