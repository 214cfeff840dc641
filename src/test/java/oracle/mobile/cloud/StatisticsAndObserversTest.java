/*
 * Checks two things the synchronizer exposes: cache hit and miss counters, and observers that hear
 * writes. The counters are read at the start and compared as differences, so earlier activity does
 * not affect the result. Recorder keeps every event it receives as text. One registered as a
 * resource observer and one as a store observer are compared against a create, update and delete
 * of the same note, then again after both are unregistered.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncStoreObserver;

import org.junit.Test;

public class StatisticsAndObserversTest extends SyncTestSupport {

    @Test
    public void countsCacheHitsAndMisses() throws Exception {
        String uri = post(json("{\"title\":\"t\"}"), "notes").getUri();
        int hits = synchronizer.getCacheHitCount();
        int misses = synchronizer.getCacheMissCount();

        Answer fromService = new Answer();
        // A fetch from service adds one miss and no hit.
        synchronizer.getJsonObject(uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE), fromService);
        fromService.resource();
        assertEquals(misses + 1, synchronizer.getCacheMissCount());
        assertEquals(hits, synchronizer.getCacheHitCount());

        Answer fromCache = new Answer();
        // The previous read left the note cached, so this read is one hit and the misses stay the
        // same.
        synchronizer.getJsonObject(uri, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS), fromCache);
        fromCache.resource();
        assertEquals(hits + 1, synchronizer.getCacheHitCount());
        assertEquals(misses + 1, synchronizer.getCacheMissCount());
    }

    /** Writes down what it hears. */
    static class Recorder extends SyncStoreObserver {
        /**
         * A synchronized list, so callbacks adding events and the test thread reading them do not
         * race.
         */
        final List events = Collections.synchronizedList(new ArrayList());

        @Override
        public void onCreate(ResourceObject resource) {
            events.add("create " + resource.getUri());
        }

        @Override
        public void onCreate(ResourceCollection resource) {
            events.add("create " + resource.getUri());
        }

        @Override
        public void onUpdate(ResourceObject resource) {
            events.add("update " + resource.getUri());
        }

        @Override
        public void onDelete(String uri) {
            events.add("delete " + uri);
        }
    }

    @Test
    public void registeredObserversHearWritesUntilUnregistered() throws Exception {
        Recorder resources = new Recorder();
        Recorder store = new Recorder();
        synchronizer.registerResourceObserver(resources);
        synchronizer.registerStoreObserver(store);

        ResourceObject created = post(json("{\"title\":\"t\"}"), "notes");
        Answer put = new Answer();
        synchronizer.putObject(created, null, put);
        // The updated object returned by the put is the one deleted, not the original.
        ResourceObject updated = (ResourceObject) put.resource();
        Answer deleted = new Answer();
        synchronizer.deleteObject(updated, null, deleted);
        deleted.resource();
        String uri = created.getUri();
        // The resource observer hears exactly the three writes, in order. The store observer may
        // hear more, so only its first and last events are checked.
        assertEquals(Arrays.asList("create " + uri, "update " + uri, "delete " + uri), resources.events);
        assertEquals("create " + uri, store.events.get(0));
        assertEquals("delete " + uri, store.events.get(store.events.size() - 1));

        synchronizer.unregisterResourceObserver(resources);
        synchronizer.unregisterStoreObserver(store);
        // The count after unregistering, so the next post can be shown to add nothing.
        int heard = store.events.size();
        post(json("{\"title\":\"u\"}"), "notes");
        // Still three: the second post reached neither recorder.
        assertEquals(3, resources.events.size());
        assertEquals(heard, store.events.size());
    }
}
