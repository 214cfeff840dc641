package oracle.mobile.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.mobile.cloud.files.DriveResource;
import oracle.mobile.cloud.internal.PerformanceTestHelper;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.storage.QueryPlanHelper;

import org.junit.Test;

public class DiagnosticsHelpersTest extends SyncTestSupport {

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(appFolder, "SyncCache/" + name).toPath()), "UTF-8");
    }

    @Test
    public void writesTheQueryPlansOfTheStore() throws Exception {
        QueryPlanHelper helper = QueryPlanHelper.getQueryPlannerHelper();
        helper.addTestData(3);
        helper.writeQueryPlansForSelectQueries();
        helper.closeOutputFile();
        String plans = read("QueryPlans.txt");
        assertTrue(plans, plans.contains("Added 3 rows"));
        assertTrue(plans, plans.contains("0: Query: SELECT * FROM ResourceObject  | Time: "));
        assertTrue(plans, plans.contains("Plan: SCAN ResourceObject"));
    }

    @Test
    public void reportsOneLinePerTimedRequest() throws Exception {
        PerformanceTestHelper helper = new PerformanceTestHelper();
        helper.setSynchronizer(synchronizer);
        SyncPolicy policy = SyncPolicy.fetchFromServicePolicy();
        String uri = helper.createResourceObject(new DriveResource("Timed"), "drives", policy);
        helper.readResourceObject(DriveResource.class, uri, policy);
        DriveResource drive = new DriveResource("Timed again");
        drive.setUri(uri);
        helper.updateResourceObject(drive, policy);
        helper.deleteResourceObject(drive, policy);
        helper.readResourceObject(DriveResource.class, uri, policy);
        helper.closeOutputFile();

        String report = read("PerformanceTests.txt");
        String[] expected = { "Created object successfully", "Read object successfully", "Updated object successully",
                              "Deleted object successfully", "Read object error" };
        int at = 0;
        for (int i = 0; i < expected.length; i++) {
            at = report.indexOf("\n" + expected[i] + ". Time taken: ", at);
            assertTrue(report, at >= 0);
        }
        assertEquals(5, report.split("Time taken: ").length - 1);
    }
}
