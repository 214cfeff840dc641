/*
 * Static set-up builds what every subclass shares. It makes a temporary application folder,
 * publishes its path in the sync.app.folder property, starts the back end, derives baseUrl from
 * the port the back end reports, and only then obtains the synchronizer. startClean runs before
 * each test and resets the network status, the settings, the cache and the back end. The helpers
 * build settings, policies and JSON objects, and Answer turns each callback into a blocking wait
 * with a 30-second bound.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.SyncBackend;
import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.Synchronizer;
import oracle.mobile.cloud.internal.SynchronizerRequestCallback;
import oracle.mobile.cloud.internal.concrete.SynchronizerFactory;
import oracle.mobile.cloud.internal.rest.RestWorker;

import org.json.JSONObject;
import org.junit.Before;

/**
 * Runs every test against one back end replacement on a free port and one synchronizer whose
 * application folder is a temporary folder; each test starts with an empty cache and back end.
 */
public abstract class SyncTestSupport {
    protected static final SyncBackend backend;
    protected static final String baseUrl;
    protected static final File appFolder;
    protected static final Synchronizer synchronizer;

    static {
        try {
            appFolder = Files.createTempDirectory("sync-test-app").toFile();
            System.setProperty("sync.app.folder", appFolder.getPath());
            // Port 0 leaves the choice of port to the system; getPort reports the port actually
            // used.
            backend = SyncBackend.start(0);
            baseUrl = "http://127.0.0.1:" + backend.getPort() + "/mobile";
            synchronizer = SynchronizerFactory.getSynchronizer();
        } catch (Exception e) {
            // Any failure during set-up becomes ExceptionInInitializerError, so the test classes
            // fail to load instead of running on a half-built fixture.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    public void startClean() {
        // Both offline switches are reset, the property goOffline sets and the worker's own flag,
        // so a test that went offline does not leave the next test offline.
        System.clearProperty("sync.network.status");
        RestWorker.getWorker().setIsOffline(false);
        // Initializing with plain settings undoes anything an earlier test loaded, such as a small
        // cache limit or XML policies. Purge and clear then empty the cache and the back end.
        synchronizer.initialize(settings());
        synchronizer.purge();
        backend.clear();
    }

    protected static SynchronizerSettings settings() {
        SynchronizerSettings settings = new SynchronizerSettings();
        settings.setBaseURL(baseUrl);
        return settings;
    }

    /**
     * Offline is modelled only by the sync.network.status property: "none" means offline, and an
     * absent property means online.
     */
    protected static void goOffline(boolean offline) {
        if (offline) {
            System.setProperty("sync.network.status", "none");
        } else {
            System.clearProperty("sync.network.status");
        }
    }

    protected static JsonResourceObject json(String text) {
        return new JsonResourceObject(new JSONObject(text));
    }

    /**
     * Every field except the fetch policy keeps its default.
     */
    protected static SyncPolicy fetch(int fetchPolicy) {
        SyncPolicy policy = new SyncPolicy();
        policy.setFetchPolicy(fetchPolicy);
        return policy;
    }

    /** Creates the object under the path through the synchronizer and returns what came back. */
    protected static ResourceObject post(ResourceObject object, String path) throws Exception {
        Answer answer = new Answer();
        // With a null policy, the post uses whatever policy the synchronizer chooses for the path.
        synchronizer.postObject(object, path, null, answer);
        return (ResourceObject) answer.resource();
    }

    protected static JSONObject fields(SyncResource resource) throws Exception {
        // The resource must be a JsonResourceObject; anything else throws ClassCastException.
        return new JSONObject(((JsonResourceObject) resource).getJson());
    }

    /** The answer of one request, waited for with a bound. */
    protected static class Answer extends SynchronizerRequestCallback {
        /**
         * Counted down by whichever completion callback runs. Progress updates do not count it
         * down.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * The fields are volatile because callbacks write them on another thread and the test
         * reads them after await.
         */
        public volatile SyncResource resource;
        public volatile String text;
        public volatile SyncError error;
        public volatile int status;
        /**
         * Stays -1 until a download progress update arrives.
         */
        public volatile long progress = -1;
        public volatile long total;
        private final String body;

        public Answer() {
            this(null);
        }

        /** An answer whose request sends this body. */
        public Answer(String body) {
            this.body = body;
        }

        @Override
        public void onSuccess(SyncResource resource, int statusCode) {
            this.resource = resource;
            this.status = statusCode;
            done.countDown();
        }

        @Override
        public void onSuccess(String text, int statusCode) {
            this.text = text;
            this.status = statusCode;
            done.countDown();
        }

        @Override
        public void onError(SyncError error) {
            this.error = error;
            // An error also sets status, which is how tests read -1 or 412 from a failed answer.
            this.status = error.getStatusCode();
            done.countDown();
        }

        @Override
        public void onFileDownloadProgressUpdate(long bytesReceived, long totalBytes) {
            progress = bytesReceived;
            total = totalBytes;
        }

        @Override
        public void onPopulateBodyStream(OutputStream stream) throws Exception {
            if (body != null) {
                stream.write(body.getBytes("UTF-8"));
            }
            // The stream is closed even when there is no body, so the request is sent empty.
            stream.close();
        }

        public Answer await() throws InterruptedException {
            // A missing answer fails the test after 30 seconds instead of hanging.
            assertTrue("no answer came", done.await(30, TimeUnit.SECONDS));
            return this;
        }

        /** The resource of a successful answer. */
        public SyncResource resource() throws InterruptedException {
            await();
            // Fails with the error's message if an error came. On success the resource may still
            // be null, as cache-only misses show.
            assertNull(error != null ? error.getMessage() : null, error);
            return resource;
        }
    }
}
