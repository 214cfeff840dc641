/*
 * Checks how the synchronizer handles writes made while goOffline has set the network status to
 * none. Writes with a queue-if-offline update policy wait in an ordered queue, and the next
 * request made online replays them. A queued write the server refuses with 412 is dropped, and the
 * cache keeps the server's copy. A write with no policy fails at once. Each test counts the
 * requests the back end received to prove what was sent and what was not.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import oracle.mobile.cloud.files.DriveResource;
import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.OfflineOperation;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

import org.junit.Test;

public class OfflineTest extends SyncTestSupport {

    /**
     * Each call builds a new policy, so tests never share a mutable one. Only the update policy
     * changes; every other field keeps its SyncPolicy default.
     */
    private static SyncPolicy queueIfOffline() {
        SyncPolicy policy = new SyncPolicy();
        policy.setUpdatePolicy(SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE);
        return policy;
    }

    @Test
    public void queuesWritesWhileOfflineAndSendsThemOnceOnline() throws Exception {
        // The note is created while online, so the back end has one POST before the offline writes
        // begin.
        ResourceObject existing = post(json("{\"title\":\"kept\"}"), "notes");
        goOffline(true);
        assertTrue(synchronizer.isOffline());

        Answer created = new Answer();
        synchronizer.postObject(json("{\"title\":\"offline\"}"), "notes", queueIfOffline(), created);
        Answer deleted = new Answer();
        synchronizer.deleteObject(existing, queueIfOffline(), deleted);
        // The queue keeps operations in the order they were made: the post first, the delete
        // second, with a higher operation id.
        List queued = synchronizer.queuedOfflineOperations();
        assertEquals(2, queued.size());
        OfflineOperation first = (OfflineOperation) queued.get(0);
        OfflineOperation second = (OfflineOperation) queued.get(1);
        assertEquals(OfflineOperation.OFFLINE_POST, first.getOperation());
        assertTrue(second.getOperationId() > first.getOperationId());
        // The count is still one because the offline post went into the queue and not to the back
        // end.
        assertEquals(1, backend.count("POST", "/mobile/notes"));

        SyncStore store = SyncStoreManager.getManager().getSyncStore();
        // While its delete is queued, the cached copy of the note carries the offline object
        // state.
        ResourceObject cachedChange = store.readResourceObject(existing.getUri(), JsonResourceObject.class);
        assertEquals(SyncStore.ObjectStateOffline, cachedChange.getState());

        // Cancelling the queued delete removes it from the queue and, as the next assertion shows,
        // also drops the note from the cache.
        synchronizer.cancelOfflineOperation(second);
        assertEquals(1, synchronizer.queuedOfflineOperations().size());
        assertNull(store.readResourceObject(existing.getUri(), JsonResourceObject.class));

        Answer failed = new Answer();
        // The cache entry is gone and the device is offline, so this read cannot be served and
        // answers with an error.
        synchronizer.getJsonObject(existing.getUri(), null, failed);
        assertNotNull(failed.await().error);

        goOffline(false);
        Answer read = new Answer();
        // Now online, this read makes the queued post go out: created gets its 201, the back end
        // counts a second POST, and the queue empties.
        synchronizer.getJsonObject(existing.getUri(), null, read);
        assertEquals("offline", fields(created.resource()).getString("title"));
        assertEquals(201, created.status);
        assertEquals(2, backend.count("POST", "/mobile/notes"));
        // The cancelled delete was never sent.
        assertEquals(0, backend.count("DELETE", "/mobile/" + existing.getUri()));
        assertEquals(0, synchronizer.queuedOfflineOperations().size());
        read.resource();
    }

    @Test
    public void aQueuedWriteThatIsRefusedLeavesTheCache() throws Exception {
        // The drive is created online, and another copy changes its description on the server, so
        // drive below holds an earlier version.
        DriveResource drive = (DriveResource) post(new DriveResource("Docs"), "drives");
        DriveResource theirs = (DriveResource) drive.cloneForWrite();
        theirs.setDescription("theirs");
        Answer changed = new Answer();
        synchronizer.putObject(theirs, null, changed);
        changed.resource();

        goOffline(true);
        DriveResource mine = (DriveResource) drive.cloneForWrite();
        mine.setDescription("mine");
        Answer queued = new Answer();
        // The write built from the earlier version is queued offline.
        synchronizer.putObject(mine, queueIfOffline(), queued);
        goOffline(false);
        Answer trigger = new Answer();
        // This cache-only read of an unknown path only triggers the replay after going online; its
        // own answer is not checked.
        synchronizer.getJsonObject("notes/none", fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), trigger);
        // The server refuses the stale write, and the queued callback receives status 412.
        assertEquals(412, queued.await().status);

        Answer read = new Answer();
        // The read returns "theirs", so the refused write did not leave "mine" in the cache.
        synchronizer.getObject(DriveResource.class, drive.getUri(), fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS), read);
        assertEquals("theirs", ((DriveResource) read.resource()).getDescription());
    }

    @Test
    public void writesThatMayNotWaitFailWhileOffline() throws Exception {
        goOffline(true);
        Answer created = new Answer();
        // A null policy does not queue the write, so it fails at once with status -1, and nothing
        // is queued or sent.
        synchronizer.postObject(json("{\"title\":\"now\"}"), "notes", null, created);
        assertEquals(-1, created.await().status);
        assertEquals(0, synchronizer.queuedOfflineOperations().size());
        assertEquals(0, backend.count("POST", "/mobile/notes"));
    }
}
