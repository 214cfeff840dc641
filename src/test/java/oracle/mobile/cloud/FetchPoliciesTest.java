/*
 * Traces how each fetch policy chooses between the cache and the backend by counting GET requests
 * the backend receives for each URI. The counts build up across the steps of one test, so every
 * step's expected total depends on the steps before it. Separate tests cover the
 * evict-on-expiry-at-startup policy and the sharing of identical requests that are in flight
 * together.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Date;

import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;

import org.junit.Test;

public class FetchPoliciesTest extends SyncTestSupport {

    /**
     * Issues a JSON object read with the given policy and waits for its answer.
     */
    private static Answer read(String uri, SyncPolicy policy) throws Exception {
        Answer answer = new Answer();
        synchronizer.getJsonObject(uri, policy, answer);
        return answer.await();
    }

    /**
     * Counts GET requests the backend has seen for the URI under the /mobile prefix.
     */
    private static int gets(String uri) {
        return backend.count("GET", "/mobile/" + uri);
    }

    @Test
    public void eachFetchPolicyChoosesBetweenCacheAndNetwork() throws Exception {
        // Posting stores the note in the cache, as the cache-only read with no GETs shows.
        String uri = post(json("{\"title\":\"c\"}"), "notes").getUri();

        assertNotNull(read(uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE)).resource);
        assertNull(read("notes/none", fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE)).resource);
        assertEquals(0, gets(uri) + gets("notes/none"));

        read(uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE));
        assertEquals(1, gets(uri));

        // A cache miss goes to the service: the cached URI needs no GET, and the missing one costs
        // one GET and answers 404.
        assertNotNull(read(uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS)).resource);
        assertEquals(404, read("notes/none", fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS)).status);
        assertEquals(1, gets(uri));
        assertEquals(1, gets("notes/none"));

        read(uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE));
        assertEquals(2, gets(uri));
        // While offline, the if-online policy falls back to the cache, so the count stays at 2.
        goOffline(true);
        assertNotNull(read(uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE)).resource);
        goOffline(false);
        assertEquals(2, gets(uri));

        read(uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY));
        // The cached entry has not expired, so no GET is made.
        assertEquals(2, gets(uri));
        // The read with expire-after 0 is the third GET and stores the entry as already expired,
        // so the next miss-or-expiry read fetches again, making 4.
        read(uri, new SyncPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE, SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER, 0,
                                 SyncPolicy.EVICTION_POLICY_MANUAL_EVICTION, SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE));
        read(uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY));
        assertEquals(4, gets(uri));

        // A fetch from the service leaves the next expiry at or after now.
        assertFalse(SyncStoreManager.getManager().getSyncStore().readResourceObject(uri).getNextExpiryAt().before(new Date()));
        assertNotNull(read(uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH)).resource);
        assertEquals(4, gets(uri));
        // Schedule-refresh answers from the cache without a GET, and it moves the entry's expiry
        // to now or earlier.
        assertFalse(SyncStoreManager.getManager().getSyncStore().readResourceObject(uri).getNextExpiryAt().after(new Date()));

        assertNotNull(read(uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH)).resource);
        // The refresh GET arrives in the background, so this polls every 10 ms for up to about 30
        // seconds until the fifth GET appears.
        for (int i = 0; i < 3000 && gets(uri) < 5; i++) {
            Thread.sleep(10);
        }
        assertEquals(5, gets(uri));
    }

    @Test
    public void theEvictOnExpiryAtStartupPolicyFetchesFromTheService() throws Exception {
        String uri = post(json("{\"title\":\"s\"}"), "notes").getUri();
        // Each read under this policy goes to the service, giving two GETs, and the entry keeps
        // the eviction policy it was read with.
        read(uri, SyncPolicy.fetchFromServiceEvictOnExpiryAtStartupPolicy());
        read(uri, SyncPolicy.fetchFromServiceEvictOnExpiryAtStartupPolicy());
        assertEquals(2, gets(uri));
        assertEquals(SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP,
                     SyncStoreManager.getManager().getSyncStore().readResourceObject(uri).getEvictionPolicy());
    }

    @Test
    public void identicalGetsInFlightShareOneRequest() throws Exception {
        String uri = post(json("{\"title\":\"shared\"}"), "notes").getUri();
        // The backend holds responses until release, so both reads are pending together and the
        // second joins the first.
        backend.hold();
        Answer first = new Answer();
        Answer second = new Answer();
        synchronizer.getJsonObject(uri, null, first);
        synchronizer.getJsonObject(uri, null, second);
        backend.release();
        assertEquals("shared", fields(first.resource()).getString("title"));
        assertEquals("shared", fields(second.resource()).getString("title"));
        assertEquals(1, gets(uri));
    }
}
