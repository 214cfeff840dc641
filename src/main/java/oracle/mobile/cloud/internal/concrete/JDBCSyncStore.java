/*
 * Keeps sync data in a SQLite database at SyncCache/SyncCache.db under the app folder, opened
 * through JDBC and encrypted or not according to the synchronizer worker's settings. One
 * connection with auto-commit off is opened lazily and shared by the synchronized read and update
 * methods. Both methods prepare and cache statements by SQL text and commit before returning.
 * Opening purges the tables when the stored user version differs from DATABASE_VERSION, then runs
 * the schema statements and records the version. Purging sets a static flag that makes reads and
 * updates throw, drops tables and indexes and deletes the SCFileStorage folder; the public purge
 * then closes and reopens the connection so the schema is rebuilt.
 */
package oracle.mobile.cloud.internal.concrete;

import SQLite.JDBCDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.GeneratedPassword;
import oracle.mobile.cloud.internal.SyncException;
import oracle.mobile.cloud.internal.SynchronizerWorkerManager;
import oracle.mobile.cloud.internal.storage.StoreCursor;
import oracle.mobile.cloud.internal.storage.SyncStore;

/**
 * Sync store backed by a SQLite database in the app's SyncCache folder,
 * optionally encrypted.
 * <p>
 *
 */
final public class JDBCSyncStore  extends SyncStore {
    /**
     * Cuts the package name and its dot from the class name, so
     * oracle.mobile.cloud.internal.concrete.JDBCSyncStore gives the log tag JDBCSyncStore.
     */
    private static final String TAG = JDBCSyncStore.class.getName().substring(JDBCSyncStore.class.getPackage().getName().length() + 1);

    /**
     * The one connection that every read, update and purge goes through; getDBConnection opens it
     * on demand and opens a new one once it is closed.
     */
    protected Connection conn = null;

    private static final String INTERNAL_DATABASE_FOLDER = "SyncCache";
    private static final String DATABASE_NAME = "SyncCache.db";
    private JDBCSyncStore objJDBCSyncStore = this;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");

    /**
     * Prepared statements are cached by their exact SQL text, so a query string sent again reuses
     * its statement and only rebinds the parameters. Reads and updates are kept in separate maps
     * so a schema change can close just the reads.
     */
    private HashMap ps_readQueries = new HashMap();
    private HashMap ps_updateQueries = new HashMap();
    
    /**
     * Static, so a purge in any instance blocks reads and updates in all of them; those methods
     * throw rather than wait while it is set.
     */
    protected static boolean isPurging = false;
    private static final String DbPassValueID = "SCDbPasswordValue";
    private static final String DbPassKey = "SCDbPasswordKey";

    /**
     * Makes sure <app folder>/SyncCache exists; mkdirs can fail without throwing, so the directory
     * is checked again and a missing folder is logged and thrown.
     */
    private String getDBPath() throws Exception {
        String path = Platform.getInstance().getAppFolderPath() + "/" + INTERNAL_DATABASE_FOLDER;
        File file = new File(path);
        if (!file.isDirectory())
          file.mkdirs();

        if (!file.isDirectory()) {
            if (Logger.isLoaggable(Logger.ERROR)) {
                Logger.error(TAG, "Unable to create the " + INTERNAL_DATABASE_FOLDER + " in " + path);
            }
            throw new Exception("Unable to create the " + INTERNAL_DATABASE_FOLDER + " in " + path);
        }

        return path;
    }

    /**
     * Runs every table statement and then every index statement from the base store, on each open
     * and not only after a purge, and commits once at the end because auto-commit is off.
     */
    private void createDatabaseSchema(Connection _conn) throws Exception {
        ArrayList list = getTableCreateStatements();
        for (int index = 0; index < list.size(); index++) {
            String tableCreateStatement = (String)list.get(index);
            PreparedStatement stmt = _conn.prepareStatement(tableCreateStatement);
            stmt.execute();
            stmt.close();
        }
        ArrayList indexlist = getCreateIndexStatements();
        for (int index = 0; index < indexlist.size(); index++) {
            String indexCreateStatement = (String)indexlist.get(index);
            PreparedStatement stmt = _conn.prepareStatement(indexCreateStatement);
            stmt.execute();
            stmt.close();
        }
        _conn.commit();
    }

    /**
     * Stores a fresh random password under DbPassKey before reading it back, so
     * openEncryptedDatabase on a later open finds the same password for the encrypted file.
     */
    protected void encryptDatabase() throws Exception {
        GeneratedPassword.setPassword(DbPassKey, Platform.getInstance().generateRandomString());
        char[] _password = GeneratedPassword.getPassword(DbPassKey);
        AdfmfJavaUtilities.encryptDatabase(conn, new String(_password));
    }

    protected Connection openEncryptedDatabase() throws Exception {
        String path = getDBPath() + "/" + DATABASE_NAME;
        String connStr = "jdbc:sqlite:/" + path;
        char[] _password = GeneratedPassword.getPassword(DbPassKey);
        // Uses the password saved by encryptDatabase and passes null as the user name.
        return new JDBCDataSource(connStr).getConnection(null, new String(_password));
    }

    /**
     * Opens a new connection when there is none or the current one is read-only or closed;
     * otherwise the open connection is returned unchanged.
     */
    private Connection getDBConnection() throws Exception {
        if (conn == null || conn.isReadOnly() || conn.isClosed()) {
            try { 
            	String path = getDBPath() + "/" + DATABASE_NAME;
                String connStr = "jdbc:sqlite:/" + path;
                // Encryption follows the current synchronizer worker's settings. An existing file
                // is opened with the stored password, and a missing file is created plain and
                // encrypted right away.
                if (SynchronizerWorkerManager.getManager().getSynchronizerWorker().getSettings().isEnableEncryption()) {
                	File afile = new File(path);
                  if (afile.exists()) {
                      conn = openEncryptedDatabase();
                      if (Logger.isLoaggable(Logger.INFO)) {
                          Logger.info(TAG, "Opened encrypted "+INTERNAL_DATABASE_FOLDER +" database " + path );
                      }
                  }
                  else {
                      conn = new JDBCDataSource(connStr).getConnection();
                      encryptDatabase();
                      if (Logger.isLoaggable(Logger.INFO)) {
                          Logger.info(TAG, "Opened "+INTERNAL_DATABASE_FOLDER +" database first time " + path);
                      }
                  }
              }
              else {
                  conn = new JDBCDataSource(connStr).getConnection();
                  if (Logger.isLoaggable(Logger.INFO)) {
                      Logger.info(TAG, "Opened unencrypted "+INTERNAL_DATABASE_FOLDER +" database " + path);
                  }
              }
              // With auto-commit off, each read and update must commit itself, which executeRead
              // and executeUpdates do before returning.
              conn.setAutoCommit(false);
              
              // When the stored user version differs from DATABASE_VERSION, all tables are dropped
              // first, so the schema below is built fresh.
              if (getDbUserVersion() != DATABASE_VERSION) {
                  purge(conn);                
              }
              
              // Runs after the purge so that dropped tables exist again before any statement runs.
              createDatabaseSchema(conn);
              
              // Store the current version so the next open does not purge again.
                setDbUserVersion(DATABASE_VERSION);
            }
            catch (SQLException ex) {
                // Only SQL errors are logged here; other exceptions pass up without this log.
                if (Logger.isLoaggable(Logger.ERROR)) {
                    Logger.error(TAG, "Exception opening the database!", ex);
                }
                throw ex;
            }
        }
        return conn;
    }

		public boolean closeDatabase()  throws Exception {
	     return false;
    }

    /**
     * Reads from the row copy made in executeRead, so it still works after that statement was
     * committed and reused.
     */
    private final class JDBCStoreCursor implements StoreCursor {

        private ResultSet resultSet = null;

        public JDBCStoreCursor(ResultSet resultSet) {
            this.resultSet = resultSet;
        }

        public String[] getColumnNames() throws SQLException {
          ResultSetMetaData resultMD = resultSet.getMetaData();
          int numColumns = resultMD.getColumnCount();
          String[] columns = new String[numColumns];
          for (int index = 0; index < numColumns; index++)
          {
            // JDBC column indexes start at 1
            columns[index] = resultMD.getColumnName(index + 1);
          }
          return columns;
        }

        /**
         * An error while advancing is thrown as a SyncException, not taken for the end of the rows.
         */
        public boolean moveNext() {
            boolean movedNext = false;
            try {
                movedNext = resultSet.next();
            }
            catch (Exception ex) {
                throw new SyncException(ex);
            }
            return movedNext;
        }

        /**
         * Chooses the getter from the requested Java type; a SQL NULL reads as 0 for Integer and
         * Long, following JDBC getInt and getLong.
         */
        public Object getValue(String columnName, Class javaType) throws Exception {
            if (javaType == String.class) {
                return resultSet.getString(columnName);
            }
            else if (javaType == Integer.class || javaType == int.class) {
                return new Integer(resultSet.getInt(columnName));
            }
            else if (javaType == Long.class || javaType == long.class) {
                return new Long(resultSet.getLong(columnName));
            }
            else if (javaType == Date.class) {
                // Dates are kept as epoch milliseconds. A stored 1000 gives new Date(1000), while
                // 0, which getLong also returns for NULL, becomes null.
                long dateMillis = resultSet.getLong(columnName);
                if (dateMillis == 0)
                    return null;
                return new Date(dateMillis);
            }
            else {
                throw new Exception("Unexpected type passed in to read from the database: " + javaType);
            }
        }
    }

    /**
     * Binds one value at a zero-based index, shifted by one for JDBC's one-based parameters, and
     * picks the setter from the value's runtime class. A null value or an unlisted class throws,
     * so callers have to bind NULL themselves.
     */
    private PreparedStatement setStmtValue(Object param, PreparedStatement stmt, int index) throws Exception {
        if (param == null) {
            throw new Exception("Unexpected param passed in to database");
        }
        Class javaType = param.getClass();
        if (javaType == String.class) {
            stmt.setString(index + 1, (String)param);
        }
        else if (javaType == int.class || javaType == Integer.class) {
            stmt.setInt(index + 1, ((Integer)param).intValue());
        }
        else if (javaType == long.class || javaType == Long.class) {
            stmt.setLong(index + 1, ((Long)param).longValue());
        }
        else if (javaType == boolean.class || javaType == Boolean.class) {
            stmt.setBoolean(index + 1, ((Boolean)param).booleanValue());
        }
        else if (javaType == Date.class) {
            // A Date is bound as its epoch milliseconds, which matches how getValue reads it back.
            stmt.setLong(index + 1, ((java.util.Date)param).getTime());
        }
        else {
          throw new Exception("Unexpected type passed in to read/write to the database: " + javaType);
        }
        return stmt;
    }

    // Synchronized, as are the updates: the REST, store-writer and timer threads share this one
    // connection, and a commit of one thread must not end another thread's transaction.
    @Override
    public synchronized StoreCursor executeRead(String sqlQuery, String[] params) throws Exception {
        if (!isPurging) {
            if (!ps_readQueries.containsKey(sqlQuery)) {
        	ps_readQueries.put(sqlQuery, getDBConnection().prepareStatement(sqlQuery));
            }
            PreparedStatement stmt = (PreparedStatement)ps_readQueries.get(sqlQuery);
            // Parameters are bound in order to positions 1 to params.length; a null entry throws
            // in setStmtValue.
            for (int index = 0; index < params.length; index++) {
                Object param = params[index];
                stmt = setStmtValue(param, stmt, index);
            }
            // The cursor holds a copy of the rows, so no statement stays active after the commit.
            ResultSet set = stmt.executeQuery();
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(set);
            set.close();
            // Commits even a pure read, ending the transaction the query opened, because
            // auto-commit is off.
            conn.commit();
            return new JDBCStoreCursor(rows);
            }
        else {
            if (Logger.isLoaggable(Logger.ERROR)) {
                Logger.error(TAG, "Can not execute query while purging");
            }
            throw new Exception("Can not execute query while purging"); 
        }
    }

    /**
     * Runs all queries as one transaction: params[i] must be an Object[] holding the values for
     * resourceQueries[i], and the single commit comes only after the last query succeeds.
     */
    @Override
    protected synchronized void executeUpdates(String[] resourceQueries, Object[] params) throws Exception {
        if (!isPurging) {
            try {
                for (int itr = 0; itr < resourceQueries.length; itr++) {
                    if (!ps_updateQueries.containsKey(resourceQueries[itr])) {
                        ps_updateQueries.put(resourceQueries[itr], getDBConnection().prepareStatement(resourceQueries[itr]));
                    }
                    PreparedStatement stmt = (PreparedStatement)ps_updateQueries.get(resourceQueries[itr]);
                    Object[] paramsInner = (Object[])params[itr];
                    for (int index = 0; index < paramsInner.length; index++) {
                        Object param = paramsInner[index];
                        // A JDBC parameter keeps its last bound value, so a null is bound as NULL
                        // rather than skipped.
                        if (param != null) {
                            stmt = setStmtValue(param, stmt, index);
                        }
                        else {
                            stmt.setNull(index + 1, Types.NULL);
                        }
                    }
                    stmt.executeUpdate();
                    // SQLite does not prepare a cached EXPLAIN again after the schema changes, so an
                    // index or table created or dropped closes the cached reads.
                    if (resourceQueries[itr].matches("(?is)\\s*(CREATE|DROP)\\s.*")) {
                        // The pattern ignores case and spans lines, so "create index ..." or "DROP
                        // TABLE ..." clears the read cache, while an UPDATE or INSERT does not.
                        closeStatements(ps_readQueries);
                    }
                }
                conn.commit();
            }
            catch (Exception ex) {
                // A failed statement rolls back the batch, so no later commit keeps a part of it.
                if (conn != null) {
                    conn.rollback();
                }
                throw ex;
            }
        }
        else {
            if (Logger.isLoaggable(Logger.ERROR)) {
                Logger.error(TAG, "Can not execute query while purging");
            }
            throw new Exception("Can not execute query while purging"); 
        }        
    }

    protected StoreCursor executeOfflineRead(String sqlQuery, String[] params)
            throws Exception {
        return null;
    }
    
    /**
     * Raises the generation count first and holds isPurging for the whole run, clearing it in
     * finally even on failure. It drops every table, committing after each one, then every index,
     * and finally deletes the SCFileStorage folder under SyncCache.
     */
    private void purge(Connection _conn) throws Exception{
    	try{
    		incrementDBGeneration();
            isPurging = true;
    	ArrayList list = getTableDropStatements();
    	// Both caches are emptied as well as closed, so the next read or update prepares its
    	// statement against the rebuilt schema.
    	closeStatements(ps_readQueries);
        closeStatements(ps_updateQueries);
    	//Delete tables
    	for (int index = 0; index < list.size(); index++) {
            String tableDeleteStatement = (String)list.get(index);

            PreparedStatement stmt = _conn.prepareStatement(tableDeleteStatement);
            stmt.execute();
            stmt.close();
            _conn.commit();
        }
    	// Index drops get no commit of their own here; they stay in the open transaction until the
    	// next commit on this connection.
    	ArrayList indexlist = getDropIndexStatements();
    	for (int index = 0; index < indexlist.size(); index++) {
            String indexDropStatement = (String)indexlist.get(index);
            PreparedStatement stmt = _conn.prepareStatement(indexDropStatement);
            stmt.execute();
            stmt.close();
        }
            String path = Platform.getInstance().getAppFolderPath() + "/" + INTERNAL_DATABASE_FOLDER+"/"+"SCFileStorage";
            File file = new File(path);
            recursiveDeleteDirectory(file);
            
    	}
    	catch (SQLException ex) {
    		// Both catch blocks wrap the cause in a plain Exception, so a caller catching
    		// SQLException does not see it.
    		ex.printStackTrace();
    		if (Logger.isLoaggable(Logger.DEBUG)) {
                Logger.debug(TAG, "PURGE Exception while dropping tables:" + ex.getMessage());
            }
    		throw new Exception(ex);
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		if (Logger.isLoaggable(Logger.ERROR)) {
                Logger.error(TAG, "PURGE Exception while dropping tables: " + ex.getMessage());
            }
    		throw new Exception(ex);
    	}
        finally {
            isPurging = false;
        }
    }
    
    /**
     * A statement left open keeps its table locked, so it is closed before the tables are dropped.
     */
    private void closeStatements(HashMap statements) throws SQLException {
        Iterator iter = statements.values().iterator();
        while (iter.hasNext()) {
            ((PreparedStatement)iter.next()).close();
        }
        statements.clear();
    }

    /**
     * Purges through the shared connection, then in finally clears isPurging, closes the
     * connection and reopens it. The reopen takes the full open path, which rebuilds the schema
     * and stores the version.
     */
    @Override
    public void purge() throws Exception {
            try {
        	// getDBConnection can itself purge on a version mismatch before this purge runs.
        	purge(getDBConnection());
            } catch (Exception ex) {
                ex.printStackTrace();
                if (Logger.isLoaggable(Logger.ERROR)) {
                    Logger.error(TAG, "PURGE Exception: " + ex.getMessage());
                }
                throw new Exception(ex);
            } finally {
                isPurging = false;
                getDBConnection().close();
                conn = getDBConnection();
                
            }            
    }

}
