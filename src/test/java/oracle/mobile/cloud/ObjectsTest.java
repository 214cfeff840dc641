/*
 * Covers JSON and typed object reads, writes with ETags, multipart uploads, error answers, sync
 * times and credentials, all against a recording backend. Most tests read once from the service
 * and then again with the cache-only policy. They compare GET counts to prove which reads stayed
 * local, and they check the If-None-Match and If-Match headers the backend recorded. Some steps
 * change global state: one re-points the synchronizer to another server, one goes offline, and one
 * sets credentials.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Date;

import oracle.mobile.cloud.files.ActivityResource;
import oracle.mobile.cloud.files.DriveResource;
import oracle.mobile.cloud.files.ItemHistoryResource;
import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.files.MemberResource;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ObjectsTest extends SyncTestSupport {

    @Test
    public void readsJsonObjectConditionallyAndThenFromCache() throws Exception {
        ResourceObject created = post(json("{\"title\":\"first\"}"), "notes");
        String path = "/mobile/" + created.getUri();

        Answer fromService = new Answer();
        synchronizer.getJsonObject(created.getUri(), fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE), fromService);
        assertEquals("first", fields(fromService.resource()).getString("title"));
        assertEquals(200, fromService.status);
        assertEquals(1, backend.count("GET", path));
        // The service read is conditional: the ETag cached when the object was posted is sent as
        // If-None-Match.
        assertEquals(created.getETag(), backend.lastHeader("GET", path, "If-None-Match"));

        Answer fromCache = new Answer();
        synchronizer.getJsonObject(created.getUri(), fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), fromCache);
        assertEquals("first", fields(fromCache.resource()).getString("title"));
        assertEquals(1, backend.count("GET", path));
    }

    @Test
    public void readsTypedObjectsIntoTheirOwnTables() throws Exception {
        // Each row holds a type, a JSON body, and the value that typedField must read back for
        // that type.
        Object[][] cases = {
            { DriveResource.class, "{\"name\":\"Drive A\"}", "Drive A" },
            { ItemResource.class, "{\"name\":\"Item A\",\"type\":\"folder\"}", "Item A" },
            { ActivityResource.class, "{\"type\":3,\"targetName\":\"Target A\",\"targetId\":\"7\"}", "Target A" },
            { ItemHistoryResource.class, "{\"name\":\"History A\",\"type\":\"file\"}", "History A" },
            { MemberResource.class, "{\"name\":\"Ann\",\"role\":\"Member A\"}", "Member A" },
        };
        for (Object[] c : cases) {
            Class type = (Class) c[0];
            String uri = post(json((String) c[1]), "typed").getUri();
            Answer fromService = new Answer();
            synchronizer.getObject(type, uri, null, fromService);
            assertEquals(type, fromService.resource().getClass());

            Answer fromCache = new Answer();
            synchronizer.getObject(type, uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), fromCache);
            ResourceObject cached = (ResourceObject) fromCache.resource();
            assertEquals(c[2], typedField(cached));
            // One GET per URI shows the typed cache read did not touch the backend.
            assertEquals(1, backend.count("GET", "/mobile/" + uri));
        }
    }

    /**
     * Picks the field each type's case checks. Any object that is none of the first four is cast
     * to MemberResource, so another type would throw ClassCastException.
     */
    private static String typedField(ResourceObject object) {
        if (object instanceof DriveResource) {
            return ((DriveResource) object).getName();
        } else if (object instanceof ItemResource) {
            return ((ItemResource) object).getName();
        } else if (object instanceof ActivityResource) {
            return ((ActivityResource) object).getTargetName();
        } else if (object instanceof ItemHistoryResource) {
            return ((ItemHistoryResource) object).getName();
        }
        return ((MemberResource) object).getRole();
    }

    @Test
    public void tombstonesAreNotCached() throws Exception {
        String uri = post(json("{\"name\":\"gone\",\"type\":\"file\",\"tombstone\":true}"), "items").getUri();
        Answer fromService = new Answer();
        synchronizer.getObject(ItemResource.class, uri, null, fromService);
        assertTrue(((ItemResource) fromService.resource()).isTombstone());

        Answer fromCache = new Answer();
        synchronizer.getObject(ItemResource.class, uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), fromCache);
        // The service returns the tombstone, yet a cache-only read finds nothing, so it was not
        // stored.
        assertNull(fromCache.resource());
    }

    @Test
    public void createsUpdatesAndDeletesWithTheETag() throws Exception {
        DriveResource created = (DriveResource) post(new DriveResource("Docs"), "drives");
        assertNotNull(created.getId());
        String path = "/mobile/" + created.getUri();

        // The put works on a copy from cloneForWrite, while created keeps the original ETag that
        // the If-Match check compares against.
        DriveResource changed = (DriveResource) created.cloneForWrite();
        changed.setDescription("changed");
        Answer put = new Answer();
        synchronizer.putObject(changed, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS), put);
        DriveResource updated = (DriveResource) put.resource();
        assertEquals("changed", updated.getDescription());
        assertEquals(created.getETag(), backend.lastHeader("PUT", path, "If-Match"));
        Answer cached = new Answer();
        synchronizer.getObject(DriveResource.class, created.getUri(), fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), cached);
        assertEquals("changed", ((DriveResource) cached.resource()).getDescription());

        Answer deleted = new Answer();
        synchronizer.deleteObject(updated, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS), deleted);
        deleted.resource();
        // The delete sends the ETag of the updated object, not the first one.
        assertEquals(updated.getETag(), backend.lastHeader("DELETE", path, "If-Match"));
        Answer gone = new Answer();
        synchronizer.getObject(DriveResource.class, created.getUri(), null, gone);
        // After the delete, the service answers 404 and the cache no longer holds the drive.
        assertEquals(404, gone.await().status);
        Answer missed = new Answer();
        synchronizer.getObject(DriveResource.class, created.getUri(), fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), missed);
        assertNull(missed.resource());
    }

    @Test
    public void uploadsAnItemWithItsFileAsMultipart() throws Exception {
        File upload = File.createTempFile("upload", ".txt");
        FileOutputStream out = new FileOutputStream(upload);
        out.write("twelve bytes".getBytes("UTF-8"));
        out.close();
        ItemResource item = new ItemResource();
        item.setName("upload.txt");
        item.setType("file");
        item.setUploadFile(upload.getPath(), false);

        ItemResource created = (ItemResource) post(item, "items");
        assertEquals("upload.txt", created.getName());
        // The upload file holds "twelve bytes", which is 12 bytes in UTF-8, and that size comes
        // back as the blob length.
        assertEquals(12, created.getBlobLength());
        assertTrue(backend.lastHeader("POST", "/mobile/items", "Content-Type").startsWith("multipart/form-data; boundary="));
    }

    @Test
    public void failuresBecomeErrors() throws Exception {
        Answer missing = new Answer();
        synchronizer.getJsonObject("notes/missing", null, missing);
        assertEquals(404, missing.await().status);
        assertNotNull(missing.error.getException());

        DriveResource created = (DriveResource) post(new DriveResource("Docs"), "drives");
        DriveResource stale = (DriveResource) created.cloneForWrite();
        stale.setETag("\"stale\"");
        Answer conflict = new Answer();
        synchronizer.putObject(stale, null, conflict);
        assertEquals(412, conflict.await().status);

        // This server answers every path with 404 and no body, because a length of -1 means none.
        // The request still yields a 404 status.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        bare.start();
        try {
            SynchronizerSettings elsewhere = settings();
            elsewhere.setBaseURL("http://127.0.0.1:" + bare.getAddress().getPort() + "/mobile");
            // The synchronizer is re-initialized against this server, so the following read goes
            // there.
            synchronizer.initialize(elsewhere);
            Answer bodiless = new Answer();
            synchronizer.getJsonObject("notes/gone", null, bodiless);
            assertEquals(404, bodiless.await().status);
        } finally {
            bare.stop(0);
        }

        goOffline(true);
        Answer offline = new Answer();
        synchronizer.getJsonObject(created.getUri(), null, offline);
        // With no network, the answer status is -1 and an error is set.
        assertEquals(-1, offline.await().status);
        assertNotNull(offline.error);
    }

    @Test
    public void lastSyncTimeOfCachedResources() throws Exception {
        // A URI never cached has no last sync time.
        assertNull(synchronizer.getLastSyncTime("notes/none"));
        // A second is taken off the start time, so the check allows for coarse clocks.
        Date before = new Date(System.currentTimeMillis() - 1000);
        ResourceObject created = post(json("{\"title\":\"t\"}"), "notes");
        Date synced = synchronizer.getLastSyncTime(created.getUri());
        assertNotNull(synced);
        assertTrue(!synced.before(before));
    }

    @Test
    public void requestsCarryCredentialsOnlyWhileSet() throws Exception {
        synchronizer.setCredentials("alice", "secret", null);
        ResourceObject created = post(json("{\"title\":\"t\"}"), "notes");
        // The header is Basic authentication over base64 of "alice:secret", and the backend
        // records alice as the author.
        String expected = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes("UTF-8"));
        assertEquals(expected, backend.lastHeader("POST", "/mobile/notes", "Authorization"));
        assertEquals("alice", fields(created).getString("author"));

        synchronizer.clearCredentials();
        post(json("{\"title\":\"u\"}"), "notes");
        // After clearCredentials, the next post carries no Authorization header.
        assertNull(backend.lastHeader("POST", "/mobile/notes", "Authorization"));
    }
}
