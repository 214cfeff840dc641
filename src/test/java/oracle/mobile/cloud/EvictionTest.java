/*
 * Checks every way the synchronizer drops cached data: by object, by file, by URI, by collection,
 * by purge, per user, and by expiry. Each test fills the cache through posts and reads, evicts,
 * and then looks again with the cache-only policy. A null resource, or a missing cache file on
 * disk, shows the entry is gone.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;

import org.junit.Test;

public class EvictionTest extends SyncTestSupport {

    /**
     * Reads with the cache-only policy and waits for the answer. A null resource means the URI is
     * not in the cache.
     */
    private static Answer cached(String uri) throws Exception {
        Answer answer = new Answer();
        synchronizer.getJsonObject(uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), answer);
        return answer.await();
    }

    /**
     * Returns the collection the read produced, which is null when a cache-only read finds
     * nothing.
     */
    private static ResourceCollection readCollection(String uri, int fetchPolicy) throws Exception {
        Answer answer = new Answer();
        synchronizer.getCollectionOfJsonObjects(uri, fetch(fetchPolicy), answer);
        return (ResourceCollection) answer.resource();
    }

    @Test
    public void evictedEntriesAreGoneFromTheCache() throws Exception {
        ResourceObject note = post(json("{\"title\":\"a\"}"), "notes");
        ResourceObject other = post(json("{\"title\":\"b\"}"), "notes");
        CollectionsAndFilesTest.putTextFile("docs/evicted");
        ResourceFile file = CollectionsAndFilesTest.download("docs/evicted", null);

        synchronizer.evictObject(note);
        assertNull(cached(note.getUri()).resource);

        synchronizer.evictFile(file);
        // Evicting a file also deletes its local copy from disk.
        assertFalse(new File(file.getFilePath()).exists());
        assertNull(CollectionsAndFilesTest.download("docs/evicted", fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE)));

        synchronizer.evictResource(other.getUri());
        assertNull(cached(other.getUri()).resource);

        ResourceObject kept = post(json("{\"title\":\"c\"}"), "notes");
        // The entry was posted after the earlier evictions, so finding it gone shows that purge
        // empties the whole cache.
        synchronizer.purge();
        assertNull(cached(kept.getUri()).resource);

        kept = post(json("{\"title\":\"d\"}"), "notes");
        // No credentials are set here, and clearing the cache for the user named anonymous removes
        // an entry posted under those conditions.
        synchronizer.clearCacheForUser("anonymous");
        assertNull(cached(kept.getUri()).resource);
    }

    @Test
    public void evictingACollectionRemovesIt() throws Exception {
        post(json("{\"title\":\"a\"}"), "tasks");
        ResourceCollection tasks = readCollection("tasks", SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE);
        // The collection is evicted once by object and once by URI, and both paths must remove the
        // collection's cache file.
        synchronizer.evictCollection(tasks);
        assertNull(readCollection("tasks", SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE));
        assertFalse(new File(tasks.getCacheFilePath()).exists());

        tasks = readCollection("tasks", SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE);
        synchronizer.evictResource("tasks");
        assertNull(readCollection("tasks", SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE));
        assertFalse(new File(tasks.getCacheFilePath()).exists());
    }

    @Test
    public void evictsExpiredResourcesThatAskForIt() throws Exception {
        ResourceObject expiring = post(json("{\"title\":\"a\"}"), "notes");
        ResourceObject manual = post(json("{\"title\":\"b\"}"), "notes");
        // Both policies expire entries after 0, so each read entry is expired at once. They differ
        // only in eviction policy, so that alone decides what evictAllExpiredResources removes.
        SyncPolicy evictOnExpiry = new SyncPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE, SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER, 0,
                                                  SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP, SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE);
        SyncPolicy manualEviction = new SyncPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE, SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER, 0,
                                                   SyncPolicy.EVICTION_POLICY_MANUAL_EVICTION, SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE);
        Answer first = new Answer();
        synchronizer.getJsonObject(expiring.getUri(), evictOnExpiry, first);
        // Waiting for each read ensures the entry and its policy are stored before the eviction
        // runs.
        first.resource();
        Answer second = new Answer();
        synchronizer.getJsonObject(manual.getUri(), manualEviction, second);
        second.resource();
        post(json("{\"title\":\"c\"}"), "lists");
        Answer collection = new Answer();
        synchronizer.getCollectionOfJsonObjects("lists", evictOnExpiry, collection);
        String collectionFile = ((ResourceCollection) collection.resource()).getCacheFilePath();

        synchronizer.evictAllExpiredResources();
        assertNull(cached(expiring.getUri()).resource);
        // The entry under manual eviction stays even though it has expired.
        assertNotNull(cached(manual.getUri()).resource);
        assertFalse(new File(collectionFile).exists());
    }
}
