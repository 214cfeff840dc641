/*
 * Exercises the generic resource calls, which take caller headers: post, patch, get, put and
 * delete. The backend records each request's headers and counts, and the tests check what was
 * sent, which status came back, and what the cache holds afterwards. The tests also show that
 * caller headers override the cached ETag and that the sync headers set the fetch policy without
 * being forwarded.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.SyncPolicy;

import org.junit.Test;

public class GenericResourcesTest extends SyncTestSupport {

    /**
     * Builds a raw map from alternating names and values. With an odd count, the last name has no
     * value and indexing throws ArrayIndexOutOfBoundsException.
     */
    private static Map headers(String... namesAndValues) {
        Map headers = new HashMap();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            headers.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return headers;
    }

    @Test
    public void sendsTheCallersHeadersAndBodies() throws Exception {
        Answer posted = new Answer("{\"title\":\"generic\"}");
        synchronizer.postResource("notes", headers("Content-Type", "application/json", "X-Trace", "t1"), null, posted);
        String uri = posted.resource().getUri();
        assertEquals(201, posted.status);
        assertEquals("t1", backend.lastHeader("POST", "/mobile/notes", "X-Trace"));

        Answer patched = new Answer("{\"title\":\"patched\"}");
        synchronizer.patchResource(uri, headers("Content-Type", "application/json"), null, patched);
        assertEquals(200, patched.await().status);
        assertEquals(1, backend.count("PATCH", "/mobile/" + uri));

        Answer read = new Answer();
        synchronizer.getResource(uri, headers("X-Trace", "t2"), null, read);
        // The read returns the patched title, showing that the patch reached the stored object.
        assertEquals("patched", fields(read.resource()).getString("title"));
        assertEquals("t2", backend.lastHeader("GET", "/mobile/" + uri, "X-Trace"));

        Answer put = new Answer("plain text");
        synchronizer.putResource("docs/plain", headers("Content-Type", "text/plain"), null, put);
        assertEquals(201, put.await().status);
        assertEquals("docs/plain", put.resource().getUri());
        Answer file = new Answer();
        // The true argument makes the read return a ResourceFile, whose content type is the one
        // given on the put.
        synchronizer.getResource("docs/plain", null, null, true, file);
        assertEquals("text/plain", ((ResourceFile) file.resource()).getContentType());

        Answer deleted = new Answer();
        synchronizer.deleteResource(uri, null, null, deleted);
        assertEquals(204, deleted.await().status);
        assertEquals(1, backend.count("DELETE", "/mobile/" + uri));
    }

    @Test
    public void theCallersHeadersWinOverTheCachedETag() throws Exception {
        String uri = post(json("{\"title\":\"jar\"}"), "pantry").getUri();
        Answer stale = new Answer("{\"title\":\"mine\"}");
        // The caller's If-Match reaches the backend exactly as given instead of the cached ETag,
        // so the stale value gets 412.
        synchronizer.putResource(uri, headers("Content-Type", "application/json", "If-Match", "\"e0\""), null, stale);
        assertEquals(412, stale.await().status);
        assertEquals("\"e0\"", backend.lastHeader("PUT", "/mobile/" + uri, "If-Match"));
    }

    @Test
    public void aWrittenFileLeavesTheCacheForTheNextWrite() throws Exception {
        CollectionsAndFilesTest.putTextFile("docs/notes");
        Answer file = new Answer();
        synchronizer.getResource("docs/notes", null, null, true, file);
        file.resource();
        // After the file is cached, each of two puts must succeed with 200.
        for (int i = 1; i <= 2; i++) {
            Answer put = new Answer("version " + i);
            synchronizer.putResource("docs/notes", headers("Content-Type", "text/plain"), null, put);
            assertEquals(200, put.await().status);
        }
        Answer cached = new Answer();
        synchronizer.getResource("docs/notes", null, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), true, cached);
        // A cache-only read finds nothing, so the written file is no longer cached.
        assertNull(cached.resource());
    }

    @Test
    public void syncHeadersSetThePolicyAndStayHome() throws Exception {
        String uri = post(json("{\"title\":\"t\"}"), "notes").getUri();
        Answer cached = new Answer();
        // The fetch-policy header alone chooses the cache, so no GET reaches the backend.
        synchronizer.getResource(uri, headers(SyncHttpHeaders.FETCH_POLICY_HEADER, SyncHttpHeaders.FETCH_POLICY_FETCH_FROM_CACHE), null, cached);
        assertEquals("t", fields(cached.resource()).getString("title"));
        assertEquals(0, backend.count("GET", "/mobile/" + uri));

        Answer fetched = new Answer();
        synchronizer.getResource(uri, headers(SyncHttpHeaders.FETCH_POLICY_HEADER, SyncHttpHeaders.FETCH_POLICY_FETCH_FROM_SERVICE,
                                              SyncHttpHeaders.DONT_CACHE_HEADER, "true"), null, fetched);
        fetched.resource();
        assertEquals(1, backend.count("GET", "/mobile/" + uri));
        // The sync header is not forwarded to the backend.
        assertNull(backend.lastHeader("GET", "/mobile/" + uri, SyncHttpHeaders.FETCH_POLICY_HEADER));
        // A conditional header is still sent on this read.
        assertTrue(backend.lastHeader("GET", "/mobile/" + uri, "If-None-Match") != null);
    }
}
