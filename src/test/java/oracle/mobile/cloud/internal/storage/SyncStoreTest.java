/*
 * Uses the store directly through SyncStoreManager. The tests check that a batch of updates
 * failing on one statement keeps none of its rows, and that updating an object whose ETag became
 * null stores null rather than keeping the earlier value.
 */
package oracle.mobile.cloud.internal.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import oracle.mobile.cloud.SyncTestSupport;
import oracle.mobile.cloud.files.DriveResource;
import oracle.mobile.cloud.internal.processor.ResourceKind;

import org.junit.Test;

public class SyncStoreTest extends SyncTestSupport {

    @Test
    public void aFailedBatchLeavesNoPartOfIt() throws Exception {
        SyncStore store = SyncStoreManager.getManager().getSyncStore();
        // The parameters follow the column order Pid, AliasUri, ObjectUri, CollectionUri, which
        // the row arrays below match.
        String insert = "INSERT INTO ObjectReferences (Pid, AliasUri, ObjectUri, CollectionUri) VALUES (?, ?, ?, ?)";
        try {
            // the second row repeats the key of the first
            store.executeUpdates(new String[] { insert, insert }, new Object[] { new Object[] { "1", "notes/1", "notes/1", "" },
                                                                                  new Object[] { "2", "notes/1", "notes/1", "" } });
            fail("the batch went through");
        } catch (Exception expected) {
        }
        // An unknown kind shows the first row, valid on its own, was not kept.
        assertEquals(ResourceKind.ResourceKindUnknown, store.getCachedResourceKind("notes/1"));
    }

    @Test
    public void aNullValueIsStoredAsNull() throws Exception {
        SyncStore store = SyncStoreManager.getManager().getSyncStore();
        DriveResource drive = new DriveResource("Docs");
        drive.setUri("drives/1");
        drive.setETag("\"1\"");
        store.createResourceObject(drive, drive.getUri());
        // The first update leaves a stored ETag, so the next update must replace a real value with
        // null.
        store.updateResourceObject(drive, drive.getUri());
        drive.setETag(null);
        store.updateResourceObject(drive, drive.getUri());
        assertNull(store.readResourceObject("drives/1", DriveResource.class).getETag());
    }
}
