/*
 * Checks that settings loaded from XML reach the synchronizer. The loaded values cover the cache
 * size, lazy persistence, path-pattern policies chosen by the best match, and a default policy for
 * paths no pattern matches. They also include server groups whose redirect URL maps another base
 * URI onto the back end's /mobile path. fromXml builds the document against the running back end's
 * port, and policyFor asks the synchronizer which policy it would apply to a path under baseUrl.
 * The start-up test uses plain settings instead and calls initialize again to act as a restart.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.net.URL;

import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;

import org.junit.Test;

public class SettingsTest extends SyncTestSupport {

    /**
     * The XML is built on each call because the host and port are only known once the back end has
     * started.
     */
    private static SynchronizerSettings fromXml() throws Exception {
        String host = "127.0.0.1:" + backend.getPort();
        String xml = "<SynchronizerSettings>"
            + "<BaseURL>" + baseUrl + "</BaseURL><SyncServerURL>http://" + host + "</SyncServerURL>"
            + "<MaxCacheSize>123456</MaxCacheSize><LazyPersistence>true</LazyPersistence>"
            + "<Policies>"
            + "<ServerGroup id=\"app\" baseUri=\"" + baseUrl + "\">"
            + "<Policy><Path>notes/*</Path><FetchPolicy>FETCH_FROM_CACHE</FetchPolicy></Policy>"
            + "<Policy><Path>notes/**</Path><FetchPolicy>FETCH_FROM_SERVICE_ON_CACHE_MISS</FetchPolicy></Policy>"
            + "<Policy><Path>notes/pinned</Path><FetchPolicy>FETCH_WITH_REFRESH</FetchPolicy>"
            + "<ExpirationPolicy>EXPIRE_AFTER</ExpirationPolicy><ExpireAfter>60</ExpireAfter></Policy>"
            + "<Policy><Path>docs/*</Path><FetchPolicy>FETCH_FROM_CACHE</FetchPolicy></Policy>"
            + "<Policy><Path>docs/**/pages</Path><FetchPolicy>FETCH_WITH_REFRESH</FetchPolicy></Policy>"
            + "</ServerGroup>"
            // a rule whose base URI is longer than the app's own URLs, which it must leave alone
            + "<ServerGroup id=\"old\" baseUri=\"http://legacy.example.invalid/api/v1/legacy/sync\" redirectUrl=\"/mobile\"/>"
            + "<ServerGroup id=\"legacy\" baseUri=\"http://localhost:" + backend.getPort() + "/legacy\" redirectUrl=\"/mobile\"/>"
            + "<DefaultPolicy><FetchPolicy>FETCH_FROM_SERVICE_IF_ONLINE</FetchPolicy><UpdatePolicy>QUEUE_IF_OFFLINE</UpdatePolicy></DefaultPolicy>"
            + "</Policies></SynchronizerSettings>";
        // The bytes are produced with UTF-8, so the stream is read back in the same encoding.
        return SynchronizerSettings.load(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    private static SyncPolicy policyFor(String path) throws Exception {
        // For example, "notes/1" becomes baseUrl + "/notes/1", which falls under the "app" group's
        // baseUri.
        return synchronizer.getSyncPolicyForUrl(new URL(baseUrl + "/" + path));
    }

    @Test
    public void settingsFromXmlTakeEffect() throws Exception {
        synchronizer.initialize(fromXml());
        assertEquals(123456, synchronizer.getSettings().getMaxCacheSize());
        assertEquals(true, synchronizer.getSettings().isLazyPersistence());
        assertEquals(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE, policyFor("notes/1").getFetchPolicy());
        // tasks matches no pattern, so it gets the default policy's QUEUE_IF_OFFLINE.
        assertEquals(SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE, policyFor("tasks").getUpdatePolicy());

        String uri = post(json("{\"title\":\"t\"}"), "things").getUri();
        Answer redirected = new Answer();
        // This URL lies under the "legacy" group's base URI. Its redirect sends the request to
        // /mobile, and the back end logs exactly one GET there.
        synchronizer.getJsonObject("http://localhost:" + backend.getPort() + "/legacy/" + uri, null, redirected);
        assertEquals("t", fields(redirected.resource()).getString("title"));
        assertEquals(1, backend.count("GET", "/mobile/" + uri));

        Answer cacheOnly = new Answer();
        synchronizer.getJsonObject("notes/404", null, cacheOnly);
        assertNull(cacheOnly.resource());
        assertEquals(0, backend.count("GET", "/mobile/notes/404"));
    }

    @Test
    public void theBestMatchingPatternDecides() throws Exception {
        synchronizer.initialize(fromXml());
        SyncPolicy pinned = policyFor("notes/pinned");
        assertEquals(SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH, pinned.getFetchPolicy());
        assertEquals(SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER, pinned.getExpirationPolicy());
        assertEquals(60, pinned.getExpireAfter());
        assertEquals(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE, policyFor("notes/7").getFetchPolicy());
        assertEquals(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS, policyFor("notes/7/history").getFetchPolicy());
        assertEquals(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE, policyFor("tasks/7").getFetchPolicy());
        assertEquals(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE, policyFor("docs/x").getFetchPolicy());
        // A policy built directly, with no settings, fetches from service by default.
        assertEquals(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE, new SyncPolicy().getFetchPolicy());
    }

    @Test
    public void startUpExpiresEvictsAndRefreshes() throws Exception {
        // Both notes are read once from service with expire-on-restart. The first also uses
        // evict-on-expiry at start-up, while the second is kept by manual eviction.
        ResourceObject evicted = post(json("{\"title\":\"a\"}"), "notes");
        ResourceObject expired = post(json("{\"title\":\"b\"}"), "notes");
        Answer first = new Answer();
        synchronizer.getJsonObject(evicted.getUri(), new SyncPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE, SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART,
                                                                   0, SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP, SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE), first);
        first.resource();
        Answer second = new Answer();
        synchronizer.getJsonObject(expired.getUri(), new SyncPolicy(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE, SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART,
                                                                    0, SyncPolicy.EVICTION_POLICY_MANUAL_EVICTION, SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE), second);
        second.resource();
        String path = "/mobile/" + expired.getUri();
        // The count is one because only the read above has fetched expired so far.
        assertEquals(1, backend.count("GET", path));

        SynchronizerSettings restart = settings();
        // The restart should fetch expired items again. Calling initialize with these settings
        // stands in for the restart.
        restart.setPeriodicRefreshPolicy("PERIODIC_REFRESH_POLICY_REFRESH_EXPIRED_ITEM_ON_START_UP");
        synchronizer.initialize(restart);
        Answer gone = new Answer();
        // A cache-only read finds nothing, so the start-up eviction removed the first note.
        synchronizer.getJsonObject(evicted.getUri(), fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), gone);
        assertNull(gone.resource());
        // The refresh happens in the background, so the test polls every 10 ms, up to 3000 times,
        // until a second GET appears.
        for (int i = 0; i < 3000 && backend.count("GET", path) < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, backend.count("GET", path));
        Answer kept = new Answer();
        synchronizer.getJsonObject(expired.getUri(), fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), kept);
        // The refreshed note is still cached. The evicted one was not fetched again, so it has no
        // GET beyond the first read.
        assertNotNull(kept.resource());
        assertFalse(backend.count("GET", "/mobile/" + evicted.getUri()) > 1);
    }
}
