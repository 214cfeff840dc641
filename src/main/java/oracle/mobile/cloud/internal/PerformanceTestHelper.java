/*
 * Times requests made through a Synchronizer and writes the results to a text file. Each timed
 * method makes sure the shared writer is open, clears the done flag, records the start time, and
 * passes a request and a callback to the synchronizer. It then blocks on lock until either
 * callback sets done and writes the elapsed milliseconds. The writer is static, so every instance
 * writes to the same PerformanceTests.txt until closeOutputFile flushes and releases it.
 * setSynchronizer must be called before any timed method, because each one calls through the
 * synchronizer field.
 */
package oracle.mobile.cloud.internal;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.mobile.cloud.files.DriveResource;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;

public class PerformanceTestHelper {

    /**
     * The constructor overwrites this, so getPerformaceTestHelper returns whichever instance was
     * built last and creates one only when none exists yet.
     */
    private static PerformanceTestHelper pTestHelper = null;
    /**
     * Static, so all instances share one file. Null means no file is open, and the next
     * getOutputFile call opens it again and writes a fresh header.
     */
    private static Writer output;

    protected static final String INTERNAL_DATABASE_FOLDER = "SyncCache";

    /**
     * Set by whichever callback runs. The caller checks it while holding lock before it waits, so
     * a callback that finishes before the caller reaches wait is not missed.
     */
    private boolean done;
    private Synchronizer synchronizer;
    /**
     * Monitor shared by the callbacks and the waiting caller. Setting done, setting uri and
     * writing the result line all happen while it is held.
     */
    final Object lock = new Object();
    /**
     * Start time in epoch milliseconds, which the callbacks subtract from the time they run. There
     * is one field for all methods, so a timed call must finish before the next one starts;
     * otherwise the earlier result is measured from the later start.
     */
    private long currentTime = 0L;
    private String uri; // stores the uri of created resource objects
    private final String drivePath = "/SyncService/v1.0/files/drives";

    public PerformanceTestHelper() {
        pTestHelper = this;
    }

    public static PerformanceTestHelper getPerformaceTestHelper() {
        if (pTestHelper == null) {
            pTestHelper = new PerformanceTestHelper();
        }
        return pTestHelper;
    }

    /**
     * Returns the open writer. If none is open, it creates the directory and file and writes a
     * header first.
     */
    public Writer getOutputFile() throws IOException  {
        if (output == null) {
            // The base directory is the app folder plus SyncCache. In MCS mode it goes one level
            // further into a subfolder per MBE name and version.
            String path = Platform.getInstance().getAppFolderPath()+"/"+ INTERNAL_DATABASE_FOLDER;
            if (Platform.getInstance().isInMCSMode()) {
                path += "/"+ Platform.getInstance().getMBEName() + "/" +
                        Platform.getInstance().getMBEVersion();
            }
            File file = new File(path);
            // mkdirs creates every missing parent, and its result is not checked. If it fails, the
            // error surfaces as an IOException from FileWriter.
            if (!file.isDirectory()) {
                file.mkdirs();
            }

            // Example: with app folder /data/app in MCS mode, MBE name Sales and version 1.0, the
            // file is /data/app/SyncCache/Sales/1.0/PerformanceTests.txt.
            path = path+"/"+"PerformanceTests.txt";
            // FileWriter without the append flag truncates an existing file, so results from
            // earlier runs are replaced. This happens on first use and after each close, because
            // output is reused in between.
            output = new BufferedWriter( new FileWriter(path));
            // The header stamps the run with a two-digit-year local timestamp and then an
            // underline row, before any timing lines.
            DateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            String date = dateFormat.format(new Date()).trim();
            output.write("\n" + " " +"\tSync Cache - Performance Tests - " + date + " " +"\n");
            output.write(" " + "\t---------------------------------------------" + " \n\n");
        }
        return output;
    }

    /**
     * Writes are buffered; results may not reach the file until this flushes and closes it. The
     * next timed request opens the file anew.
     */
    public void closeOutputFile() throws IOException {
        // A second call does nothing, because output is already null.
        if (output != null) {
            output.close();
            output = null;
        }
    }

    /**
     * Must be set before any timed method runs, since each one dereferences this field.
     */
    public void setSynchronizer(Synchronizer synchronizer){
        this.synchronizer = synchronizer;
    }

    public String createResourceObject(ResourceObject newObject, String path, SyncPolicy sPolicy) throws Exception {
        // getOutputFile also checks for null, so this check only skips the call when the writer is
        // already open.
        if (output == null) {
            output = getOutputFile();
        }
        // Reset before the request is issued, so the wait below blocks until this request's
        // callback runs and not an earlier one.
        done = false;
        currentTime = new Date().getTime();
        // The done check below works whether the callback runs before or after postObject returns.
        synchronizer.postObject(newObject, path, sPolicy, new SynchronizerRequestCallback() {
            @Override
            public void onError(SyncError error) {
                synchronized (lock) {
                    done = true;
                    // notifyAll comes before the write, but the waiting caller cannot resume until
                    // this block releases lock. The line is therefore written before the caller
                    // returns.
                    lock.notifyAll();
                    // Elapsed wall time in milliseconds. For example, a start of 1000 and a
                    // callback at 1250 gives "Time taken: 250".
                    long diff = new Date().getTime() - currentTime;
                    try {
                        // Write failures are printed and swallowed. The caller still resumes and
                        // receives no error.
                        output.write("\nCreate object error. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(SyncResource resource, int statusCode) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    // uri is set only on success. After an error, the method returns the value
                    // left by an earlier successful create, or null if there was none.
                    uri = resource.getUri();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nCreated object successfully. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Waits only if the callback has not already run. An early callback set done under this
        // same lock, so skipping wait here avoids blocking with no notify left to come.
        synchronized (lock) {
            if (!done){
                lock.wait();
            }
        }
        return uri;
    }

    /**
     * Follows the same pattern as createResourceObject, timing putObject and returning nothing.
     */
    public void updateResourceObject(ResourceObject updatedObject, SyncPolicy sPolicy) throws Exception {
        if (output == null) {
            output = getOutputFile();
        }
        done = false;
        currentTime = new Date().getTime();
        synchronizer.putObject(updatedObject, sPolicy, new SynchronizerRequestCallback() {
            @Override
            public void onError(SyncError error) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nUpdate object error. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(SyncResource resource, int statusCode) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nUpdated object successully. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        synchronized (lock) {
            if (!done){
                lock.wait();
            }
        }
    }

    /**
     * The uri parameter shadows the field, so a read leaves the field unchanged.
     */
    public void readResourceObject(Class resourceClass, String uri, SyncPolicy sPolicy) throws Exception {
        if (output == null) {
            output = getOutputFile();
        }
        done = false;
        currentTime = new Date().getTime();
        synchronizer.getObject(resourceClass, uri, sPolicy, new SynchronizerRequestCallback() {
            @Override
            public void onError(SyncError error) {

                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    // A failed read also logs the error message at INFO level, when that level is
                    // enabled, before the timing line is written.
                    if (Logger.isLoaggable(Logger.INFO)) {
                        Logger.info("TAG", error.getMessage());
                    }
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nRead object error. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(SyncResource resource, int statusCode) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nRead object successfully. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        synchronized (lock) {
            if (!done){
                lock.wait();
            }
        }
    }

    public void deleteResourceObject(ResourceObject object, SyncPolicy sPolicy) throws Exception {
        if (output == null) {
            output = getOutputFile();
        }
        done = false;
        currentTime = new Date().getTime();
        synchronizer.deleteObject(object, sPolicy, new SynchronizerRequestCallback() {
            @Override
            public void onError(SyncError error) {
                // Both outcomes set done, so the caller is released whether the delete succeeds or
                // fails.
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nDelete object error. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(SyncResource resource, int statusCode) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nDeleted object successfully. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        synchronized (lock) {
            if (!done){
                lock.wait();
            }
        }
    }

    /**
     * The file is created through postResource using only the target path and the file's headers;
     * the ResourceFile itself is not passed. The new URI comes back through the shared uri field,
     * as in createResourceObject.
     */
    public String createResourceFile(ResourceFile newFile, String path, SyncPolicy sPolicy) throws Exception {
        if (output == null) {
            output = getOutputFile();
        }
        done = false;
        currentTime = new Date().getTime();
        synchronizer.postResource(path, newFile.getHeaders(), sPolicy, new SynchronizerRequestCallback() {
            @Override
            public void onError(SyncError error) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nFile create error. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(SyncResource resource, int statusCode) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    uri = resource.getUri();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nFile created successfully. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        synchronized (lock) {
            if (!done){
                lock.wait();
            }
        }
        return uri;
    }

    /**
     * Works like readResourceObject, but goes through getFile and takes no class argument.
     */
    public void readResourceFile(String uri, SyncPolicy sPolicy) throws Exception {
        if (output == null) {
            output = getOutputFile();
        }
        done = false;
        currentTime = new Date().getTime();
        synchronizer.getFile(uri, sPolicy, new SynchronizerRequestCallback() {
            @Override
            public void onError(SyncError error) {

                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    if (Logger.isLoaggable(Logger.INFO)) {
                        Logger.info("TAG", error.getMessage());
                    }
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nFile read error. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(SyncResource resource, int statusCode) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nFile read successfully. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        synchronized (lock) {
            if (!done){
                lock.wait();
            }
        }
    }

    /**
     * An update sends the file's own URI and headers to putResource.
     */
    public void updateResourceFile(ResourceFile updatedFile, SyncPolicy sPolicy) throws Exception {
        if (output == null) {
            output = getOutputFile();
        }
        done = false;
        currentTime = new Date().getTime();
        synchronizer.putResource(updatedFile.getUri(),updatedFile.getHeaders(), sPolicy, new SynchronizerRequestCallback() {
            @Override
            public void onError(SyncError error) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\n File update error. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(SyncResource resource, int statusCode) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nFile updated successfully. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        synchronized (lock) {
            if (!done){
                lock.wait();
            }
        }
    }

    /**
     * File and collection deletes both go through deleteResource with the target's URI and
     * headers; only the logged text differs.
     */
    public void deleteResourceFile(ResourceFile object, SyncPolicy sPolicy) throws Exception {
        if (output == null) {
            output = getOutputFile();
        }
        done = false;
        currentTime = new Date().getTime();
        synchronizer.deleteResource(object.getUri(), object.getHeaders(), sPolicy, new SynchronizerRequestCallback() {
            @Override
            public void onError(SyncError error) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nFile delete error. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(SyncResource resource, int statusCode) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nFile deleted successfully. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        synchronized (lock) {
            if (!done){
                lock.wait();
            }
        }
    }

    /**
     * Makes the same deleteResource call as deleteResourceFile, using the collection's URI and
     * headers.
     */
    public void deleteResourceCollection(ResourceCollection collection, SyncPolicy sPolicy) throws Exception {
        if (output == null) {
            output = getOutputFile();
        }
        done = false;
        currentTime = new Date().getTime();
        synchronizer.deleteResource(collection.getUri(), collection.getHeaders(), sPolicy, new SynchronizerRequestCallback() {
            @Override
            public void onError(SyncError error) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nCollection delete error. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(SyncResource resource, int statusCode) {
                synchronized (lock) {
                    done = true;
                    lock.notifyAll();
                    long diff = new Date().getTime() - currentTime;
                    try {
                        output.write("\nCollection deleted successfully. Time taken: " + diff);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The caller is blocked here until a callback sets done, so this method returns only after
        // the result line is written.
        synchronized (lock) {
            if (!done){
                lock.wait();
            }
        }
    }
}
