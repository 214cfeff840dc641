/*
 * Example of an app that caches the items of a back end: it creates an item with a file, reads it
 * back, lists the items and downloads the file. Start the back end first (see README.md) and pass
 * its base URL, for example http://127.0.0.1:8080/mobile.
 */

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.files.ItemResource;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.Synchronizer;
import oracle.mobile.cloud.internal.SynchronizerRequestCallback;
import oracle.mobile.cloud.internal.concrete.SynchronizerFactory;

/**
 * Runs create, read, list and download in that order. Each request blocks on its own Answer, so
 * every step can use what the one before it returned: the created item's uri, then the read item's
 * blob id and length.
 */
public class SyncExample {

    /** Waits for the answer of one request. */
    static class Answer extends SynchronizerRequestCallback {
        /**
         * The latch has a count of one, so the first onSuccess or onError releases get(). A later
         * callback only overwrites a field and never blocks.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the callback's thread and read after await in get(). The latch's countDown
         * and await make the write visible to the reading thread.
         */
        private SyncResource resource;
        private String error;

        @Override
        public void onSuccess(SyncResource resource, int statusCode) {
            this.resource = resource;
            done.countDown();
        }

        @Override
        public void onError(SyncError syncError) {
            error = syncError.getMessage();
            done.countDown();
        }

        SyncResource get() throws Exception {
            // Throws in two cases. After 30 seconds with no callback, the message is "no answer".
            // After onError, the message is the SyncError's message. Otherwise get() returns the
            // resource given to onSuccess.
            if (!done.await(30, TimeUnit.SECONDS) || error != null) {
                throw new IllegalStateException(error != null ? error : "no answer");
            }
            return resource;
        }
    }

    public static void main(String[] args) throws Exception {
        SynchronizerSettings settings = new SynchronizerSettings();
        // The first program argument, when present, replaces the default base URL.
        settings.setBaseURL(args.length > 0 ? args[0] : "http://127.0.0.1:8080/mobile");
        Synchronizer synchronizer = SynchronizerFactory.getSynchronizer();
        // The synchronizer must be initialized with the settings before it is sent any request.
        synchronizer.initialize(settings);

        // A temporary file holds the text whose bytes become the uploaded content of the new item.
        File notes = File.createTempFile("notes", ".txt");
        FileOutputStream out = new FileOutputStream(notes);
        out.write("Hello from the sync example".getBytes("UTF-8"));
        out.close();
        ItemResource item = new ItemResource();
        item.setName("notes.txt");
        item.setType("file");
        item.setUploadFile(notes.getPath(), true);

        Answer created = new Answer();
        // The path "items" is relative, and the null policy leaves the choice of policy to the
        // synchronizer.
        synchronizer.postObject(item, "items", null, created);
        ItemResource createdItem = (ItemResource) created.get();
        System.out.println("Created " + createdItem.getUri() + ": " + createdItem.getName() + ", " + createdItem.getBlobLength() + " bytes");

        Answer read = new Answer();
        // Reads the item back by the uri the back end gave it when it was created.
        synchronizer.getObject(ItemResource.class, createdItem.getUri(), null, read);
        ItemResource readItem = (ItemResource) read.get();
        System.out.println("Read " + readItem.getUri() + ": " + readItem.getName() + " by " + readItem.getAuthor());

        Answer listed = new Answer();
        synchronizer.getCollectionOfObjects(ResourceCollection.class, ItemResource.class, "items", null, listed);
        ResourceCollection items = (ResourceCollection) listed.get();
        System.out.println("Listed " + items.getObjects().size() + " item(s) in " + items.getUri());

        Answer downloaded = new Answer();
        // The file is fetched by the blob id of the item that was read back, not by the item's
        // uri.
        synchronizer.getFile(readItem.getBlobId(), null, downloaded);
        ResourceFile file = (ResourceFile) downloaded.get();
        InputStream data = file.getDataStream();
        // The buffer is sized by the blob length reported for the item. A single read fills what
        // it can.
        byte[] bytes = new byte[(int) readItem.getBlobLength()];
        int length = data.read(bytes);
        data.close();
        System.out.println("Downloaded " + file.getUri() + " (" + file.getContentType() + ") to " + file.getFilePath() + ": "
                           + new String(bytes, 0, Math.max(length, 0), "UTF-8"));
        // Ends the process explicitly, whatever threads the synchronizer started are still alive.
        System.exit(0);
    }
}
