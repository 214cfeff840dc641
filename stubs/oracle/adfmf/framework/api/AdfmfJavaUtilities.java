/*
 * Stand-in for the host framework's utilities. The application folder comes from the system
 * property sync.app.folder (default: the folder sync-app under the JDK's temp folder), and the
 * database is left unencrypted.
 */
package oracle.adfmf.framework.api;

import java.io.File;
import java.sql.Connection;
import java.util.logging.Level;

import oracle.adfmf.util.Utility;

public class AdfmfJavaUtilities {
    public static final String APP_FOLDER_PROPERTY = "sync.app.folder";

    public static String getDirectoryPathRoot(int directoryType) {
        String folder = System.getProperty(APP_FOLDER_PROPERTY);
        if (folder == null) {
            folder = new File(System.getProperty("java.io.tmpdir"), "sync-app").getAbsolutePath();
        }
        new File(folder).mkdirs();
        return folder;
    }

    public static void encryptDatabase(Connection connection, String password) {
        Utility.FrameworkLogger.log(Level.INFO, "Database encryption is not available outside the host; the database stays unencrypted");
    }
}
