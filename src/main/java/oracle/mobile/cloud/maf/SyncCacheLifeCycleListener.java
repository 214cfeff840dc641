package oracle.mobile.cloud.maf;

import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncResource;

/**
 * Hears the periodic refresh of the cache: each refreshed resource, each resource that failed to
 * refresh, and the end of the round.
 */
public interface SyncCacheLifeCycleListener
{
    public void onResourceRefreshed(SyncResource resource);

    public void onResourceUpdatedInBackground(SyncResource resource, SyncError error);

    public void onCacheRefreshCompleted();
}
