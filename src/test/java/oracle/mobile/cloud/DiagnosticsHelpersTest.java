/*
 * Checks the two diagnostic helpers against a live cache, then checks that the store still caches
 * normally afterwards. QueryPlanHelper writes query plans for the store's SQL into QueryPlans.txt
 * under the SyncCache folder. PerformanceTestHelper times requests sent through the shared
 * synchronizer and appends one line per request to PerformanceTests.txt. Each test drives a helper
 * through a fixed order of calls and closes its output file. Only then does it read the report
 * back as text and match the expected lines.
 */
package oracle.mobile.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import oracle.mobile.cloud.files.DriveResource;
import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.internal.PerformanceTestHelper;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.storage.QueryPlanHelper;

import org.junit.Test;

public class DiagnosticsHelpersTest extends SyncTestSupport {

    /**
     * Reads a report the helpers wrote into the SyncCache folder under appFolder, decoding it as
     * UTF-8.
     */
    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(appFolder, "SyncCache/" + name).toPath()), "UTF-8");
    }

    /** A read through the library after the helpers: the store still reads and caches. */
    private static void assertTheLibraryStillCaches() throws Exception {
        ResourceObject note = post(json("{\"title\":\"after\"}"), "notes");
        Answer cached = new Answer();
        // This read uses the cache-only policy, so the title matches only if the post was written
        // into the store and the store can still be read.
        synchronizer.getJsonObject(note.getUri(), fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE), cached);
        assertEquals("after", fields(cached.resource()).getString("title"));
    }

    @Test
    public void writesTheQueryPlansOfTheStore() throws Exception {
        post(json("{\"title\":\"cached\"}"), "notes");
        QueryPlanHelper helper = QueryPlanHelper.getQueryPlannerHelper();
        // The call order matters: three rows of test data come first. Select plans are written
        // with indexes and again after dropIndexes. Indexes are restored before the update and
        // delete plans, and the output is closed before the file is read.
        helper.addTestData(3);
        helper.writeQueryPlansForSelectQueries();
        helper.dropIndexes();
        helper.writeQueryPlansForSelectQueries();
        helper.addIndexes();
        helper.writeQueryPlansForUpdateQueries();
        helper.writeQueryPlansForDeleteQueries();
        helper.closeOutputFile();
        String plans = read("QueryPlans.txt");
        assertTrue(plans, plans.contains("Added 3 rows"));
        assertTrue(plans, plans.contains("0: Query: SELECT * FROM ResourceObject  | Time: "));
        assertTrue(plans, plans.contains("Plan: SCAN ResourceObject"));
        assertTrue(plans, plans.contains("Index added: CREATE INDEX"));
        assertTrue(plans, plans.contains("Index dropped: DROP INDEX"));
        assertTrue(plans, plans.contains("UPDATE ResourceObject SET NextExpiryAt="));
        assertTrue(plans, plans.contains("0. Query: DELETE FROM ObjectReferences"));
        // Only the text after "Index dropped" is searched, so query 11's plan is the one taken
        // without indexes.
        String afterDrop = plans.substring(plans.indexOf("Index dropped"));
        // The substring starts with "\n11: Query", so after splitting on newlines element 0 is
        // empty, element 1 is the query line and element 2 is its plan line.
        assertEquals("Plan: SEARCH ResourceObject USING INTEGER PRIMARY KEY (rowid>?)",
                     afterDrop.substring(afterDrop.indexOf("\n11: Query")).split("\n")[2]);
        // Confirms that dropping and re-adding indexes left the store working.
        assertTheLibraryStillCaches();
    }

    /** The time of the report's line that starts with the text, after the given index. */
    private static long timeTaken(String report, String line, int from) {
        // The leading newline anchors the match to the start of a report line, and the search
        // begins at from.
        int at = report.indexOf("\n" + line + ". Time taken: ", from);
        assertTrue(report, at >= 0);
        // Finds the first "Time taken: " at or after that line start, which is the one on the
        // matched line, and keeps the text after it.
        String rest = report.substring(report.indexOf("Time taken: ", at) + "Time taken: ".length());
        // Splits once at the first non-digit, so a remainder such as "15ms..." yields 15.
        return Long.parseLong(rest.split("\\D", 2)[0]);
    }

    // the helper waits for each answer without a bound: a guard against a hang, not a timing
    @Test(timeout = 120000)
    public void reportsOneLinePerTimedRequest() throws Exception {
        PerformanceTestHelper helper = new PerformanceTestHelper();
        // The helper sends every request through this synchronizer, so it must be set before any
        // timed call.
        helper.setSynchronizer(synchronizer);
        SyncPolicy policy = SyncPolicy.fetchFromServicePolicy();
        String uri = helper.createResourceObject(new DriveResource("Timed"), "drives", policy);
        helper.readResourceObject(DriveResource.class, uri, policy);
        DriveResource drive = new DriveResource("Timed again");
        drive.setUri(uri);
        helper.updateResourceObject(drive, policy);
        Thread.sleep(20);
        // Wall time around the delete is an upper bound for the time the helper reports for it,
        // which is checked further down.
        long start = System.currentTimeMillis();
        helper.deleteResourceObject(drive, policy);
        long deleteTook = System.currentTimeMillis() - start;
        // The resource was just deleted, so this read produces the "Read object error" line in the
        // expected list.
        helper.readResourceObject(DriveResource.class, uri, policy);

        String item = post(json("{\"name\":\"Item\",\"type\":\"file\"}"), "items").getUri();
        helper.readResourceObject(ItemResource.class, item, policy);
        helper.readResourceObject(ItemResource.class, item, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE));
        // Only the service read reached the backend, so the second, cache-only read was served
        // locally.
        assertEquals(1, backend.count("GET", "/mobile/" + item));

        // built by its constructor, the file has no headers: the answer names the file created
        ResourceFile template = new ResourceFile(null, "text/plain", new ByteArrayInputStream(new byte[0]), null, null);
        String created = helper.createResourceFile(template, "docs", policy);
        assertTrue(created, created.startsWith("docs/"));
        helper.readResourceFile(created, policy);
        // A cached download supplies the ResourceFile that the update and delete calls need.
        ResourceFile file = CollectionsAndFilesTest.download(created, fetch(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE));
        helper.updateResourceFile(file, policy);
        helper.deleteResourceFile(file, policy);
        post(json("{\"title\":\"t\"}"), "shelf");
        SyncPolicy uncached = SyncPolicy.fetchFromServicePolicy();
        // This read goes to the service with no-cache set, and its ResourceCollection is handed to
        // deleteResourceCollection.
        uncached.setNoCache(true);
        Answer shelf = new Answer();
        synchronizer.getCollectionOfJsonObjects("shelf", uncached, shelf);
        helper.deleteResourceCollection((ResourceCollection) shelf.resource(), policy);
        helper.closeOutputFile();

        String report = read("PerformanceTests.txt");
        String[] expected = { "Created object successfully", "Read object successfully", "Updated object successully",
                              "Deleted object successfully", "Read object error", "Read object successfully",
                              "Read object successfully", "File created successfully", "File read successfully",
                              "File updated successfully", "File deleted successfully", "Collection deleted successfully" };
        // Each search starts one character past the previous match, so the lines must appear in
        // this order. Repeated texts such as the three successful reads must each match a separate
        // line.
        int at = 0;
        for (int i = 0; i < expected.length; i++) {
            at = report.indexOf("\n" + expected[i] + ". Time taken: ", at);
            assertTrue(report, at >= 0);
            at++;
        }
        // Splitting on "Time taken: " gives one more piece than there are occurrences, so this
        // asserts exactly 12 timed lines.
        assertEquals(expected.length, report.split("Time taken: ").length - 1);
        assertTrue(report, timeTaken(report, "Deleted object successfully", 0) <= deleteTook);
        assertEquals(1, backend.count("DELETE", "/mobile/" + created));
        assertEquals(1, backend.count("DELETE", "/mobile/shelf"));

        // once closed, the next timed request starts a new report
        helper.readResourceObject(ItemResource.class, item, policy);
        helper.closeOutputFile();
        // Exactly one read line means the file now holds only the request made after the earlier
        // close.
        assertEquals(1, read("PerformanceTests.txt").split("\nRead object successfully. Time taken: ").length - 1);
    }
}
