/*
 * Covers the two background timers started through Platform and the file store's size check. The
 * refresh timer fetches again only the items whose expiry has passed and reports each one through
 * a lifecycle listener. The cache size timer measures the file cache folder and purges files once
 * the measured size exceeds the configured maximum. A cache folder path that is a plain file
 * counts as size 0. The timers run on other threads, so each test waits on a latch or polls with a
 * bound.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.storage.SyncFileStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

import org.junit.Test;

public class RefreshAndCacheSizeTest extends SyncTestSupport {

    /**
     * The expire-after value is 0, so an item read with this policy is expired as soon as it is
     * cached. Manual eviction keeps it in the cache, which leaves the refresh timer something to
     * fetch again.
     */
    private static final SyncPolicy EXPIRED_AT_ONCE = new SyncPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE, SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER, 0,
                                                                     SyncPolicy.EVICTION_POLICY_MANUAL_EVICTION, SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE);

    @Test
    public void refreshTimerFetchesExpiredItemsAgain() throws Exception {
        ResourceObject fresh = post(json("{\"title\":\"fresh\"}"), "notes");
        ResourceObject expired = post(json("{\"title\":\"old\"}"), "notes");
        Answer read = new Answer();
        // Only expired is read with this policy; fresh is never read with it and must not be
        // refreshed.
        synchronizer.getJsonObject(expired.getUri(), EXPIRED_AT_ONCE, read);
        read.resource();
        // The listener is called from the timer's thread, so the lists are synchronized.
        final List refreshed = Collections.synchronizedList(new ArrayList());
        final List failed = Collections.synchronizedList(new ArrayList());
        final CountDownLatch completed = new CountDownLatch(1);
        Platform.getInstance().startRefreshTimer(0, new SyncCacheLifeCycleListener() {
            public void onResourceRefreshed(SyncResource resource) {
                refreshed.add(resource.getUri());
            }

            public void onResourceUpdatedInBackground(SyncResource resource, SyncError error) {
                failed.add(resource.getUri() + " " + error.getStatusCode());
            }

            public void onCacheRefreshCompleted() {
                // The timer is stopped on the first completed pass so it cannot run again while
                // the counts are checked. Counting down the latch then releases the test thread.
                Platform.getInstance().stopRefreshTimer();
                completed.countDown();
            }
        });
        assertTrue(completed.await(30, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList(expired.getUri()), refreshed);
        assertEquals(Collections.emptyList(), failed);
        // Two GETs: the read above and the one refresh.
        assertEquals(2, backend.count("GET", "/mobile/" + expired.getUri()));
        assertEquals(0, backend.count("GET", "/mobile/" + fresh.getUri()));
    }

    @Test
    public void cacheSizeWatchPurgesPastTheLimit() throws Exception {
        SynchronizerSettings small = settings();
        // The limit of 30 is below what the two downloaded text files add up to, as the size
        // assertion at the end confirms.
        small.setMaxCacheSize(30);
        synchronizer.initialize(small);
        CollectionsAndFilesTest.putTextFile("docs/first");
        CollectionsAndFilesTest.putTextFile("docs/second");
        CollectionsAndFilesTest.download("docs/first", null);
        ResourceFile file = CollectionsAndFilesTest.download("docs/second", null);
        SyncFileStore fileStore = SyncStoreManager.getManager().getSyncFileStore();
        // The number of size checks so far, kept to prove the timer ran at least once more.
        int checks = fileStore.getCheckCacheCount();

        Platform.getInstance().startCountCacheSizeTimer(0, 3600000);
        Answer cached = new Answer();
        // Reads docs/second from the cache every 10 ms. The first pass always runs, and the loop
        // continues while a read still returns the file or an error. It stops once an answer has
        // neither, meaning the purge removed the file, or after 3000 passes.
        for (int i = 0; i < 3000 && (cached.error != null || cached.resource != null || i == 0); i++) {
            Thread.sleep(10);
            cached = new Answer();
            synchronizer.getFile("docs/second", fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), cached);
            cached.await();
        }
        Platform.getInstance().stopCountCacheSizeTimer();
        assertNull(cached.error);
        assertNull(cached.resource);
        // The check ran, measured more than the limit, and the downloaded file is gone from disk.
        assertTrue(fileStore.getCheckCacheCount() > checks);
        assertTrue(fileStore.getLastTimeCacheSize() > 30);
        assertFalse(new File(file.getFilePath()).exists());
    }

    @Test
    public void aCacheFolderThatCannotBeListedCountsNothing() throws Exception {
        SyncFileStore fileStore = SyncStoreManager.getManager().getSyncFileStore();
        // The folder is emptied first because File.delete cannot remove a directory that still has
        // entries.
        File folder = new File(fileStore.getFileCacheFolderPath());
        File[] files = folder.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        folder.delete();
        // An ordinary file takes the folder's place; File.listFiles returns null for a path that
        // is not a directory, and the check is expected to report 0.
        assertTrue(folder.createNewFile());
        try {
            fileStore.checkCacheSize();
            assertEquals(0, fileStore.getLastTimeCacheSize());
        } finally {
            // Removes the placeholder so it does not stay where the cache folder belongs.
            folder.delete();
        }
    }
}
