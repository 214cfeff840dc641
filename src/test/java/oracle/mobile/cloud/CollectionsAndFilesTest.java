/*
 * Tests the synchronizer's reads of collections and files end to end. Objects are posted to the
 * test back end and read back as JSON, untyped and typed collections, first from the service and
 * then from the cache. The back end's GET counts show which reads reached the network. Further
 * tests cover lazy persistence on the background store writer, a pending collection answering a
 * conditional read, downloads into the file cache with and without encryption, a purge that
 * discards answers still in flight, and per-item ETags in an items array.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import oracle.mobile.cloud.files.DriveResource;
import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.Scheduler;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.processor.WriteCollectionToStoreProcessor;
import oracle.mobile.cloud.internal.rest.Response;
import oracle.mobile.cloud.internal.storage.StorageResourceHelper;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;

public class CollectionsAndFilesTest extends SyncTestSupport {

    /**
     * putTextFile uploads this text, and read sizes its buffer from it; it is 22 characters, all
     * ASCII, so it is also 22 bytes.
     */
    private static final String TEXT = "the cached file's text";

    /** The members as the collection's data stream gives them, cached or not. */
    static JSONArray entries(SyncResource collection) throws Exception {
        // Reads the "entries" array from the data stream, so one check works for a collection
        // fresh from the service and for one served from the cache.
        return new JSONObject(new JSONTokener(collection.getDataStream())).getJSONArray("entries");
    }

    @Test
    public void readsCollectionsWithTheirMembers() throws Exception {
        post(json("{\"title\":\"one\"}"), "tasks");
        post(json("{\"title\":\"two\"}"), "tasks");
        post(new DriveResource("Docs"), "drives");

        Answer json = new Answer();
        synchronizer.getCollectionOfJsonObjects("tasks", null, json);
        ResourceCollection tasks = (ResourceCollection) json.resource();
        assertEquals(2, tasks.getObjects().size());
        assertEquals("one", fields((JsonResourceObject) tasks.getObjects().get(0)).getString("title"));

        Answer untyped = new Answer();
        synchronizer.getCollectionOfObjects(ResourceCollection.class, "tasks", null, untyped);
        assertEquals("two", entries(untyped.resource()).getJSONObject(1).getString("title"));
        // Both reads of tasks reached the back end, so a read with no policy went to the service
        // each time.
        assertEquals(2, backend.count("GET", "/mobile/tasks"));

        Answer typed = new Answer();
        synchronizer.getCollectionOfObjects(ResourceCollection.class, DriveResource.class, "drives", null, typed);
        assertEquals("Docs", ((DriveResource) ((ResourceCollection) typed.resource()).getObjects().get(0)).getName());

        Answer cached = new Answer();
        synchronizer.getCollectionOfObjects(ResourceCollection.class, DriveResource.class, "drives",
                                            fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), cached);
        assertEquals("Docs", entries(cached.resource()).getJSONObject(0).getString("name"));
        // The count stays at 1: the cache-only read of drives was answered without a GET.
        assertEquals(1, backend.count("GET", "/mobile/drives"));
    }

    @Test
    public void lazyPersistenceWritesCollectionsInTheBackground() throws Exception {
        SynchronizerSettings lazy = settings();
        // With lazy persistence, the store write of a fetched collection is queued on the
        // background writer instead of made in place.
        lazy.setLazyPersistence(true);
        synchronizer.initialize(lazy);
        post(json("{\"title\":\"one\"}"), "tasks");
        post(json("{\"title\":\"two\"}"), "tasks");

        Answer fromService = new Answer();
        synchronizer.getCollectionOfJsonObjects("tasks", null, fromService);
        assertEquals(2, ((ResourceCollection) fromService.resource()).getObjects().size());

        Answer fromCache = new Answer();
        synchronizer.getCollectionOfJsonObjects("tasks", fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), fromCache);
        assertEquals(2, entries(fromCache.resource()).length());
        // The cache-only read returned both entries without a second GET, before the background
        // write is waited for below.
        assertEquals(1, backend.count("GET", "/mobile/tasks"));
        // Polls up to 1000 times at 10 ms, about ten seconds, until the background writer has
        // stored the collection.
        for (int i = 0; i < 1000 && SyncStoreManager.getManager().getSyncStore().readResourceCollection("tasks", JsonResourceObject.class, true) == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, SyncStoreManager.getManager().getSyncStore().readResourceCollection("tasks", JsonResourceObject.class, true).getObjects().size());
    }

    @Test
    public void aNotModifiedAnswersThePendingCollection() throws Exception {
        SynchronizerSettings lazy = settings();
        lazy.setLazyPersistence(true);
        synchronizer.initialize(lazy);
        post(json("{\"title\":\"one\"}"), "tasks");
        // the background store writer waits, so the collection read next stays pending
        Field writer = WriteCollectionToStoreProcessor.class.getDeclaredField("storeWriter");
        // The store writer is a static field, read here by reflection. The runnable queued on it
        // blocks its single thread until release counts down, so every write queued after it
        // waits.
        writer.setAccessible(true);
        final CountDownLatch release = new CountDownLatch(1);
        ((Scheduler) writer.get(null)).schedule(new Runnable() {
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        try {
            Answer first = new Answer();
            synchronizer.getCollectionOfJsonObjects("tasks", null, first);
            // The first answer is taken before the second read starts, while its store write still
            // waits behind the latch and the collection stays pending.
            first.resource();
            Answer second = new Answer();
            synchronizer.getCollectionOfJsonObjects("tasks", null, second);
            assertEquals("one", entries(second.resource()).getJSONObject(0).getString("title"));
            assertEquals(200, second.status);
            // The second GET carried If-None-Match, and the caller received status 200 with the
            // pending collection's one member.
            assertNotNull(backend.lastHeader("GET", "/mobile/tasks", "If-None-Match"));
        } finally {
            // The latch is released even if an assertion fails, so the shared writer thread is not
            // left blocked.
            release.countDown();
        }
    }

    /** Puts a text file on the back end through the generic call. */
    static void putTextFile(String uri) throws Exception {
        Map headers = new HashMap();
        headers.put("Content-Type", "text/plain");
        Answer put = new Answer(TEXT);
        // A null body leaves the writing to the callback, here the Answer built with TEXT; status
        // 201 shows that the back end created the file.
        synchronizer.putResource(uri, headers, null, put);
        put.await();
        assertEquals(201, put.status);
    }

    static ResourceFile download(String uri, SyncPolicy policy) throws Exception {
        Answer answer = new Answer();
        synchronizer.getFile(uri, policy, answer);
        return (ResourceFile) answer.resource();
    }

    static String read(ResourceFile file) throws Exception {
        InputStream in = file.getDataStream();
        byte[] data = new byte[TEXT.length() + 64];
        int length = in.read(data);
        in.close();
        return new String(data, 0, length, "UTF-8");
    }

    @Test
    public void downloadsFilesIntoTheFileCache() throws Exception {
        putTextFile("docs/readme");
        Answer answer = new Answer();
        synchronizer.getFile("docs/readme", null, answer);
        ResourceFile file = (ResourceFile) answer.resource();
        // Progress and total both reach the text's length, 22 bytes, once the download ends.
        assertEquals(TEXT.length(), answer.progress);
        assertEquals(TEXT.length(), answer.total);
        assertTrue(file.getFilePath().startsWith(SyncStoreManager.getManager().getSyncFileStore().getFileCacheFolderPath()));
        assertTrue(file.getFilePath().endsWith(".txt"));
        assertEquals(TEXT, new String(Files.readAllBytes(Paths.get(file.getFilePath())), "UTF-8"));

        ResourceFile cached = download("docs/readme", fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE));
        assertEquals(file.getFilePath(), cached.getFilePath());
        assertEquals(TEXT, read(cached));
        // Only one GET: the cache-only read was served from the file already on disk.
        assertEquals(1, backend.count("GET", "/mobile/docs/readme"));
    }

    @Test
    public void encryptedFilesAndCollectionsAreReadBackInClear() throws Exception {
        SynchronizerSettings encrypted = settings();
        encrypted.setEnableEncryption(true);
        synchronizer.initialize(encrypted);
        putTextFile("docs/secret");

        ResourceFile file = download("docs/secret", null);
        byte[] onDisk = Files.readAllBytes(Paths.get(file.getFilePath()));
        // "cached" is part of TEXT, so its absence from the bytes on disk shows the content is not
        // stored in plain text. ISO-8859-1 decodes any byte sequence, so the check cannot fail on
        // decoding.
        assertFalse(new String(onDisk, "ISO-8859-1").contains("cached"));
        assertEquals(TEXT, read(file));
        assertEquals(TEXT, read(download("docs/secret", fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE))));

        post(json("{\"title\":\"secret title\"}"), "notes");
        Answer fromService = new Answer();
        synchronizer.getCollectionOfJsonObjects("notes", null, fromService);
        assertEquals("secret title", entries(fromService.resource()).getJSONObject(0).getString("title"));
        Answer fromCache = new Answer();
        synchronizer.getCollectionOfJsonObjects("notes", fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), fromCache);
        ResourceCollection cached = (ResourceCollection) fromCache.resource();
        assertEquals("secret title", entries(cached).getJSONObject(0).getString("title"));
        // The collection's cache file is checked the same way, here for "secret" from the posted
        // title.
        assertFalse(new String(Files.readAllBytes(Paths.get(cached.getCacheFilePath())), "ISO-8859-1").contains("secret"));
        // no password is shared: each key gets its own
        assertFalse(new String(Platform.getInstance().getGeneratedPassword("first")).equals(new String(Platform.getInstance().getGeneratedPassword("second"))));
    }

    @Test
    public void aPurgeDuringTheRequestDiscardsItsAnswer() throws Exception {
        post(json("{\"title\":\"held\"}"), "shelf");
        putTextFile("docs/held");
        backend.hold();
        Answer collection = new Answer();
        Answer file = new Answer();
        try {
            synchronizer.getCollectionOfJsonObjects("shelf", null, collection);
            synchronizer.getFile("docs/held", null, file);
            // Waits up to 3000 × 10 ms, about 30 seconds, until the held back end has received
            // both GETs; the purge then happens while their answers are still held.
            for (int i = 0; i < 3000 && backend.count("GET", "/mobile/shelf") + backend.count("GET", "/mobile/docs/held") < 2; i++) {
                Thread.sleep(10);
            }
            synchronizer.purge();
        } finally {
            // The held answers are released in finally, so they go out even if the wait or the
            // purge throws.
            backend.release();
        }
        assertEquals(-1, collection.await().status);
        // Both answers end with status -1, and neither path is stored, because the response
        // arrived after the purge changed the database generation.
        assertEquals(-1, file.await().status);
        assertNull(SyncStoreManager.getManager().getSyncStore().readResourceCollection("shelf", JsonResourceObject.class, false));
        assertNull(SyncStoreManager.getManager().getSyncStore().readFileResource("docs/held"));
    }

    @Test
    public void itemsOfAnADFbcCollectionKeepTheirOwnVersions() throws Exception {
        Map headers = new HashMap();
        // Header values are given as lists, and "items" is passed as the entries property name for
        // this collection.
        headers.put("X-Resource-Type", Collections.singletonList("collection"));
        headers.put("ETag", Collections.singletonList("\"all\""));
        JSONObject json = new JSONObject("{\"items\":[{\"id\":1,\"version\":\"v1\"},{\"id\":2,\"version\":\"v2\"}]}");
        ResourceCollection depts = StorageResourceHelper.createResourceCollectionFromJSon(baseUrl, ResourceCollection.class, JsonResourceObject.class, json, "depts", new Date(), "\"all\"",
                                                                                          "items", headers, new Response(baseUrl + "/depts", 200, headers, new byte[0]));
        // Each item gets its own "version" as its ETag, "v1" and "v2", and not the collection's
        // "all".
        assertEquals("v1", ((ResourceObject) depts.getObjects().get(0)).getETag());
        assertEquals("v2", ((ResourceObject) depts.getObjects().get(1)).getETag());
    }
}
