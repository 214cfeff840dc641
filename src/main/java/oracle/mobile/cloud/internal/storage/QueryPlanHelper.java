/*
 * Runs a fixed set of SELECT, UPDATE and DELETE statements against the SyncStore, times each one
 * and writes the timing and its EXPLAIN QUERY PLAN result to QueryPlans.txt in the SyncCache
 * folder under the app folder. Private builders fill static maps with parallel arrays: one holds
 * SQL text and the other holds comma-joined parameter strings. The write methods read those
 * arrays, split each parameter string into bind arguments, and run the statement and then its
 * plan. The writing methods share the static Writer, which getOutputFile opens lazily and
 * closeOutputFile releases, and the store, which they fetch lazily from SyncStoreManager.
 * addTestData seeds rows, so plans can be compared before and after addIndexes or dropIndexes.
 */
package oracle.mobile.cloud.internal.storage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import oracle.mobile.cloud.files.DriveResource;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.concrete.Platform;

/**
 * This class helps to collect "Query Plan" for SELECT/UPDATE/DELETE Queries
 * executed against SyncStore.
 * 
 * Helps to perform query execution time and plan with and without Indexes.
 * 
 * 
 * Example usage:
 * 
 * QueryPlanHelper helper = QueryPlanHelper.getQueryPlannerHelper();
 * helper.addTestData(30000); helper.writeQueryPlansForSelectQueries();
 * helper.addIndexes(); helper.writeQueryPlansForSelectQueries();
 * helper.dropIndexes(); helper.addTestData(60000);
 * helper.writeQueryPlansForSelectQueries(); helper.closeOutputFile();
 * 
 * Check for the output file at <app folder>/SyncCache/QueryPlans.txt
 * 
 * */

public class QueryPlanHelper {

	/**
	 * Set lazily from SyncStoreManager by the public methods and by the query building, which
	 * calls StringToIntegerVal on it.
	 */
	SyncStore store;
	/**
	 * Shared instance; the public constructor also assigns it, so any later direct construction
	 * replaces what getQueryPlannerHelper returns.
	 */
	private static QueryPlanHelper qPlanner = null;
	/**
	 * Holds the keys "queries" and "params", each mapped to an array of the same length, where
	 * entry i of params holds the arguments for entry i of queries.
	 */
	private static HashMap SelectQueries = new HashMap(); /*
														 * Stores all SELECT
														 * Queries and it's
														 * parameters
														 */
	private static HashMap UpdateQueries = new HashMap(); /*
														 * Stores all UPDATE
														 * Queries and it's
														 * parameters
														 */
	private static HashMap DeleteQueries = new HashMap(); /*
														 * Stores all DELETE
														 * Queries and it's
														 * parameters
														 */
	private static Writer output; /* To write query plan */

	/**
	 * Turned into a numeric pid through store.StringToIntegerVal, and that pid is the bind value
	 * in most WHERE clauses.
	 */
	private final static String fakeUriForQueryHelper = "files/fakeUri";
	/**
	 * Passed as a literal string argument wherever a query filters on
	 * ObjectReferences.CollectionUri.
	 */
	private final static String collectionUri = "files/drives";
	protected final static String INTERNAL_DATABASE_FOLDER = "SyncCache"; /*
																		 * Folder
																		 * name
																		 * to
																		 * create
																		 * under
																		 * the app
																		 * folder
																		 */

	private final static String ResourceObjectTableName = "ResourceObject";
	/**
	 * Table names concatenated into the SQL text; renaming a table means changing these and also
	 * the queries that spell the name inline.
	 */
	private final static String FileResourceTableName = "ResourceFile";
	private final static String ResourceCollectionTableName = "ResourceCollection";
	private final static String ObjectReferencesTableName = "ObjectReferences";
	private final static String DriveResourceTableName = "DriveResource";

	// Constructor
	public QueryPlanHelper() {
		qPlanner = this;
	}

	/**
	 * Returns a singleton object for this class
	 * 
	 * */
	public static QueryPlanHelper getQueryPlannerHelper() {
		if (qPlanner == null) {
			qPlanner = new QueryPlanHelper();
		}

		return qPlanner;
	}

	/**
	 * Builds the SELECT set once and caches it in SelectQueries; the cache check comes after the
	 * StringToIntegerVal call, so the store is still consulted on every call.
	 */
	private HashMap getAllSelectQueriesWithParams() throws Exception {
		// Must equal the number of queries appended below (twelve); appending one more without
		// raising it throws ArrayIndexOutOfBoundsException.
		int totalSelectQueries = 12;
		int index = 0;

		// Declared as Object[] but created as String[], so the later (String[]) cast in
		// writeQueryPlansForSelectQueries succeeds at runtime.
		Object[] queries = new String[totalSelectQueries];
		Object[] params = new String[totalSelectQueries];

		if (store == null) {
			store = SyncStoreManager.getManager().getSyncStore();
		}
		// Every pid-based parameter below reuses this value, so all lookups target the same pid.
		long fakePid = store.StringToIntegerVal(fakeUriForQueryHelper);

		if (SelectQueries.size() > 0) {
			return SelectQueries;
		}

		String aQuery = null;

		aQuery = "SELECT * FROM ResourceObject";
		queries[index] = aQuery;
		params[index] = null;
		index++;

		aQuery = "SELECT * FROM ResourceFile";
		queries[index] = aQuery;
		params[index] = null;
		index++;

		aQuery = "SELECT * FROM ResourceCollection";
		queries[index] = aQuery;
		params[index] = null;
		index++;

		aQuery = "SELECT * FROM ObjectReferences";
		queries[index] = aQuery;
		params[index] = null;
		index++;

		// This query returns at most 25 rows
		aQuery = "SELECT * FROM ResourceObject WHERE PID>? LIMIT 25";
		queries[index] = aQuery;
		// The smallest long as the lower bound makes PID>? match every row, so the query returns
		// the first 25 rows.
		params[index] = String.valueOf(Long.MIN_VALUE); // Start from begining
		index++;

		aQuery = "SELECT * FROM " + ResourceObjectTableName + " NATURAL JOIN "
				+ DriveResourceTableName + " WHERE " + ResourceObjectTableName
				+ ".Pid = ?" + " AND " + DriveResourceTableName + ".Pid = ?";

		queries[index] = aQuery;
		// Two placeholders take the same pid, joined as "pid,pid"; the write method splits on the
		// comma, which gives 2 bind arguments.
		params[index] = String.valueOf(fakePid) + ","
				+ String.valueOf(fakePid);
		index++;

		aQuery = "SELECT 1 from ObjectReferences WHERE ObjectUri = ? OR AliasUri = ?";
		queries[index] = aQuery;
		params[index] = String.valueOf(fakePid) + ","
				+ String.valueOf(fakePid);

		index++;

		aQuery = "SELECT 1 from ResourceCollection WHERE Uri = ?";
		queries[index] = aQuery;
		params[index] = String.valueOf(fakePid);

		index++;

		aQuery = "SELECT 1 from ResourceFile WHERE Uri = ?";
		queries[index] = aQuery;
		params[index] = String.valueOf(fakePid);

		index++;

		aQuery = "SELECT * FROM ObjectReferences "
				+ "JOIN ResourceObject "
				+ "JOIN DriveResource "
				+ "WHERE ObjectReferences.Pid = ResourceObject.Pid "
				+ " AND ResourceObject.Pid = DriveResource.Pid "
				+ " AND ObjectReferences.CollectionUri = ? " + "ORDER BY ObjectReferences.rowid";

		queries[index] = aQuery;
		params[index] = collectionUri;
		index++;

		aQuery = "SELECT DISTINCT CollectionUri FROM ObjectReferences WHERE ObjectUri=? OR AliasUri=?";
		queries[index] = aQuery;
		params[index] = String.valueOf(fakePid) + ","
				+ String.valueOf(fakePid);
		index++;

		// Builds the parameter string "now+1000,pid" for the expiry scan, so rows whose
		// NextExpiryAt falls up to one second after now also match.
		String sNow = new Long(new Date().getTime() + 1000).toString(); // Add 1 second in case of delays
		aQuery = "SELECT * FROM " + ResourceObjectTableName
				+ " WHERE State = 0 AND NextExpiryAt < ? AND Pid > ? "
				+ "ORDER BY Pid ASC";
		queries[index] = aQuery;
		params[index] = sNow + ","
				+ String.valueOf(fakePid);
		index++;

		// The cache is filled only after all twelve entries are built, so an exception part way
		// leaves SelectQueries empty and the next call starts over.
		SelectQueries.put("queries", queries);
		SelectQueries.put("params", params);

		return SelectQueries;
	}

	/**
	 * Puts its single UPDATE under the "queries" and "params" keys of SelectQueries, and returns
	 * SelectQueries unchanged when that map already has entries; it reads store without fetching
	 * it first.
	 */
	private HashMap getAllUpdateQueriesWithParams() throws Exception {
		int totalUpdateQueries = 1;
		int index = 0;

		Object[] queries = new String[totalUpdateQueries];
		Object[] params = new String[totalUpdateQueries];

		long fakePid = store.StringToIntegerVal(fakeUriForQueryHelper);

		if (SelectQueries.size() > 0) {
			return SelectQueries;
		}

		String aQuery = null;

		long nextExpiryAt = new Date().getTime();

		// The timestamp is inlined as a quoted literal, so the statement has no placeholders and
		// its params entry is null.
		aQuery = "UPDATE " + ResourceCollectionTableName + " SET "
				+ "NextExpiryAt" + "='" + nextExpiryAt + "'"
				+ " WHERE " + "ExpirationPolicy" + "="
				+ SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART;

		queries[index] = aQuery;
		params[index] = null;
		index++;

		SelectQueries.put("queries", queries);
		SelectQueries.put("params", params);

		return SelectQueries;
	}

	/**
	 * Rebuilds the DELETE set on every call, with no cache check, so the inlined nextExpiryAt is
	 * always the time of this call.
	 */
	private HashMap getAllDeleteQueriesWithParams() throws Exception {
		long nextExpiryAt = new Date().getTime();
		if (store == null) {
			store = SyncStoreManager.getManager().getSyncStore();
		}
		long fakePid = store.StringToIntegerVal(fakeUriForQueryHelper);

		// Must equal the seven entries appended below.
		int totalDeleteQueries = 7;
		Object[] queries = new String[totalDeleteQueries];
		Object[] params = new String[totalDeleteQueries];

		int index = 0;

		queries[index] = "DELETE FROM "
				+ ObjectReferencesTableName
				+ " WHERE (Pid=? OR ObjectUri=? OR AliasUri=?) AND CollectionUri = ?";

		// Four arguments in placeholder order: the pid, then the raw fake URI for both ObjectUri
		// and AliasUri, then the collection URI.
		params[index] = String.valueOf(fakePid) + ","
				+ String.valueOf(fakeUriForQueryHelper) + ","
				+ String.valueOf(fakeUriForQueryHelper) + ","
				+ String.valueOf(collectionUri);
		index++;

		queries[index] = "DELETE FROM " + ResourceCollectionTableName
				+ " WHERE Pid=?";

		params[index] = String.valueOf(fakePid);
		index++;

		queries[index] = "DELETE FROM " + ObjectReferencesTableName
				+ " WHERE CollectionUri=?";
		params[index] = String.valueOf(collectionUri);
		index++;

		// Selects rows marked evict-on-expiry-at-startup that are either expire-on-restart or
		// expire-after with NextExpiryAt at or after the current time. The time is inlined, so
		// params stays null.
		String collectionQuery = new String(
				"DELETE FROM "
						+ ResourceCollectionTableName
						+ " WHERE (EvictionPolicy="
						+ SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP
						+ ") AND (ExpirationPolicy="
						+ SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART
						+ " OR (ExpirationPolicy="
						+ SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER
						+ " AND NextExpiryAt >= "
						+ nextExpiryAt
						+ " ))");
		queries[index] = collectionQuery;
		params[index] = null;
		index++;

		String resourceObjectQuery = new String(
				"DELETE FROM "
						+ ResourceObjectTableName
						+ " WHERE  (EvictionPolicy="
						+ SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP
						+ ") AND (ExpirationPolicy="
						+ SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART
						+ " OR (ExpirationPolicy="
						+ SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER
						+ " AND NextExpiryAt >= "
						+ nextExpiryAt
						+ "))");
		queries[index] = resourceObjectQuery;
		params[index] = null;
		index++;

		String fileQuery = new String(
				"DELETE FROM "
						+ FileResourceTableName
						+ " WHERE  (EvictionPolicy="
						+ SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP
						+ ") AND (ExpirationPolicy="
						+ SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART
						+ " OR (ExpirationPolicy="
						+ SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER
						+ " AND NextExpiryAt >= "
						+ nextExpiryAt
						+ "))");
		queries[index] = fileQuery;
		params[index] = null;
		index++;

		// The statement ends with a semicolon and binds only the pid.
		String deleteFileQuery = new String("DELETE FROM "
				+ FileResourceTableName + " WHERE Pid=?;");
		queries[index] = deleteFileQuery;
		params[index] = String.valueOf(fakePid);
		index++;

		DeleteQueries.put("queries", queries);
		DeleteQueries.put("params", params);

		return DeleteQueries;
	}

	/**
	 * Seeds the requested number of DriveResource rows into the store
	 * 
	 * @param rows
	 */
	public void addTestData(int rows) throws Exception {
		// Every public entry point fetches the store lazily in the same way, so any of them can be
		// called first.
		if (store == null) {
			store = SyncStoreManager.getManager().getSyncStore();
		}

		DateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss");
		// The prefix carries the time to the second, so URIs are the prefix followed by 0, 1, 2
		// and so on, and runs in different seconds produce different URIs.
		String uriPrefix = "Uri-" + dateFormat.format(new Date()).trim();

		if (output == null) {
			output = getOutputFile();
		}

		long currentTime = new Date().getTime();
		// Each row is a separate createResourceObject call, so the logged time covers the whole
		// per-row insert path.
		for (int index = 0; index < rows; index++) {
			DriveResource resource = new DriveResource("hello world");
			resource.setName("Name" + index);
			resource.setCreatedBy("CB");
			resource.setUri(uriPrefix + index);
			resource.setETag("" + 1);
			resource.setLastSyncTime(new Date());
			resource.setDescription("Desc");
			resource.setId("" + index);
			resource.setItemCount(10L);
			resource.setItemSize(5L);
			resource.setNextExpiryAt(new Date());

			// With rows of 2 or more, the clock restarts before the second insert, so the first
			// insert is left out of the timing; with rows of 0 or 1, the time taken before the
			// loop stays the start.
			if (index == 1) {
				// Mark start time
				currentTime = new Date().getTime();
			}

			store.createResourceObject(resource, resource.getUri());
		}
		long diff = new Date().getTime() - currentTime;
		// Logs the requested row count and the elapsed milliseconds; the text is buffered until a
		// flush or close.
		output.write(" Added " + rows + " rows. Time: " + diff + "\n\n");
	}

	/**
	 * Adds indexes on ResourceObject table
	 * 
	 * @throws Exception
	 */
	public void addIndexes() throws Exception {
		// The column order matches the expiry scan (State = 0 AND NextExpiryAt < ? AND Pid > ?
		// ORDER BY Pid), and IF NOT EXISTS lets repeated calls pass.
		String strIndex = "CREATE INDEX IF Not Exists idxExpiry ON ResourceObject ( State, "
				+ "NextExpiryAt" + ", Pid )";
		if (store == null) {
			store = SyncStoreManager.getManager().getSyncStore();
		}
		// executeUpdates takes an array of statements and a matching array of per-statement
		// argument arrays; the index statement has no placeholders, so it gets an empty array.
		store.executeUpdates(new String[] { strIndex },
				new Object[] { new Object[0] });
		// Reuses the open writer, or opens a new file if closeOutputFile ran before.
		output = getOutputFile();
		output.write("\n Index added: " + strIndex + "\n\n");
	}

	/**
	 * Drops indexes on ResourceObject table
	 * 
	 * @throws Exception
	 */
	public void dropIndexes() throws Exception {
		// IF EXISTS lets this run whether or not addIndexes ran earlier.
		String strIndex = "DROP INDEX If Exists idxExpiry";
		if (store == null) {
			store = SyncStoreManager.getManager().getSyncStore();
		}
		store.executeUpdates(new String[] { strIndex },
				new Object[] { new Object[0] });
		output = getOutputFile();
		output.write(" Index dropped: " + strIndex);
	}

	/**
	 * Collects Query Plan and Execution time for all SELECT Queries.
	 * 
	 * @throws Exception
	 */
	public void writeQueryPlansForSelectQueries() throws Exception {

		// Called only to make sure SelectQueries is filled; its return value is read back through
		// the static map.
		getAllSelectQueriesWithParams();
		output = getOutputFile();
		output.write("\n");

		try {
			// These are the arrays cached by the builder, cast back to String[].
			String[] queries = (String[]) SelectQueries.get("queries");
			String[] params = (String[]) SelectQueries.get("params");

			output.write("\n\n *****   SELECT QUERIES    *****\n\n");

			if (store == null) {
				store = SyncStoreManager.getManager().getSyncStore();
			}

			for (int index = 0; index < queries.length; index++) {
				// The argument count is the number of commas plus one, and a null entry means no
				// arguments; for example "5,5" has one comma, which gives 2.
				int indexParams = 1;

				if (params[index] != null) {
					for (int ii = 0; ii < params[index].length(); ii++) {
						char ch = params[index].charAt(ii);
						if (ch == ',') {
							indexParams++;
						}
					}
				} else {
					indexParams = 0;
				}

				// Fills each slot one character at a time, and each comma moves to the next slot,
				// so "5,5" becomes {"5","5"}; an empty segment, as between two adjacent commas,
				// leaves its slot null.
				String[] _params = new String[indexParams];
				indexParams = 0;

				if (params[index] != null) {
					for (int ii = 0; ii < params[index].length(); ii++) {
						char ch = params[index].charAt(ii);

						if (ch == ',') {
							indexParams++;
						} else {
							_params[indexParams] = (_params[indexParams] == null ? "" : _params[indexParams])
									+ String.valueOf(ch);
						}
					}
				}

				// Millisecond wall-clock timing covers only the executeRead call, not stepping
				// through the result rows.
				long currentTime = new Date().getTime();
				StoreCursor cursor = store.executeRead(queries[index], _params);
				long diff = new Date().getTime() - currentTime;

				// moveNext returning true means at least one row came back; otherwise "(null)Time"
				// marks an empty result or a null cursor.
				if (cursor != null && cursor.moveNext()) {
					output.write(index + ": Query: " + queries[index]
							+ "  | Time: " + diff + "\n");
				} else {
					output.write(index + ": Query: " + queries[index]
							+ "  | (null)Time: " + diff + "\n");
				}

				// The plan uses the same bind arguments, and only the "detail" column of the first
				// plan row is written, so later plan steps are not recorded.
				StoreCursor cursorPlan = store.executeRead("EXPLAIN QUERY PLAN " + queries[index], _params);

				// Check for query plan
				if (cursorPlan != null && cursorPlan.moveNext()) {
					output.write("Plan: "
							+ cursorPlan.getValue("detail", String.class) + "\n\n");
				} else {
					output.write(index + ": QPlan is null");
				}
			}

		} finally {
			// Flushing in finally gets the lines written so far into the file even when a query
			// throws.
			output.flush();
		}
	}

	/**
	 * Collects Query Plan and Execution time for all UPDATE Queries.
	 * 
	 * @throws Exception
	 */
	public void writeQueryPlansForUpdateQueries() throws Exception {

		long currentTime = 0;
		long nextExpiryAt = new Date().getTime();

		String collectionQuery = null;
		String objectQuery = null;
		String fileQuery = null;

		// Reuses the open writer or opens a new file, as the other write methods do.
		output = getOutputFile();
		try {
			output.write("\n\n *****   UPDATE QUERIES    *****\n\n");

			if (store == null) {
				store = SyncStoreManager.getManager().getSyncStore();
			}

			collectionQuery = new String(
					"UPDATE "
							+ ResourceCollectionTableName
							+ " SET "
							+ "NextExpiryAt"
							+ "='"
							+ nextExpiryAt
							+ "'"
							+ " WHERE "
							+ "ExpirationPolicy"
							+ "="
							+ SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART);

			objectQuery = new String(
					"UPDATE "
							+ ResourceObjectTableName
							+ " SET "
							+ "NextExpiryAt"
							+ "='"
							+ nextExpiryAt
							+ "'"
							+ " WHERE "
							+ "ExpirationPolicy"
							+ "="
							+ SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART);

			fileQuery = new String(
					"UPDATE "
							+ FileResourceTableName
							+ " SET "
							+ "NextExpiryAt"
							+ "='"
							+ nextExpiryAt
							+ "'"
							+ " WHERE "
							+ "ExpirationPolicy"
							+ "="
							+ SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART);

			// One timing covers all three UPDATE statements together, so per-table times are not
			// available.
			currentTime = new Date().getTime();
			store.executeUpdates(new String[] { collectionQuery, objectQuery,
					fileQuery }, new Object[] { new Object[0],
					new Object[0], new Object[0] });

			long diff = new Date().getTime() - currentTime;

			output.write("Query: \n" + collectionQuery + "\n" + objectQuery
					+ "\n" + fileQuery + "\n Time taken: " + diff);
			
			// The plan is read only for the ResourceObject update, without parameters, because its
			// values are inlined in the SQL text.
			StoreCursor cursorPlan = store.executeRead("EXPLAIN QUERY PLAN " + objectQuery, new String[0]);

			// Check for query plan
			if (cursorPlan != null && cursorPlan.moveNext()) {
				output.write("Plan: "
						+ cursorPlan.getValue("detail", String.class) + "\n\n");
			} else {
				output.write(": QPlan is null\n\n");
			}

		} catch (Exception ex) {
			// The stack trace is printed, then only the message is rethrown, so callers lose the
			// original exception type and cause.
			ex.printStackTrace();
			throw new Exception(ex.getMessage());
		}

		finally {
			output.flush();
		}
	}

	/**
	 * Collects Query Plan and Execution time for all DELETE Queries.
	 * 
	 * @throws Exception
	 */
	public void writeQueryPlansForDeleteQueries() throws Exception {

		long currentTime = 0;

		// Rebuilds the DELETE arrays; unlike the SELECT set, they are not cached between calls.
		getAllDeleteQueriesWithParams();
		String[] queries = (String[]) DeleteQueries.get("queries");
		String[] params = (String[]) DeleteQueries.get("params");

		output = getOutputFile();
		try {
			if (store == null) {
				store = SyncStoreManager.getManager().getSyncStore();
			}

			output.write("\n\n *****   DELETE QUERIES    *****\n\n");

			for (int index = 0; index < queries.length; index++) {
				int indexParams = 1;

				if (params[index] != null) {
					for (int ii = 0; ii < params[index].length(); ii++) {
						char ch = params[index].charAt(ii);
						if (ch == ',') {
							indexParams++;
						}
					}
				} else {
					indexParams = 0;
				}

				String[] _params = new String[indexParams];
				indexParams = 0;

				if (params[index] != null) {
					for (int ii = 0; ii < params[index].length(); ii++) {
						char ch = params[index].charAt(ii);

						if (ch == ',') {
							indexParams++;
						} else {
							_params[indexParams] = (_params[indexParams] == null ? "" : _params[indexParams])
									+ String.valueOf(ch);
						}
					}
				}

				currentTime = new Date().getTime();

				// The DELETE is really executed before its plan is requested, so matching rows are
				// removed from the store by this method.
				store.executeUpdates(new String[] { String.valueOf(queries[index]) },
						new Object[] { _params });
				long diff = new Date().getTime() - currentTime;

				output.write(index + ". Query: " + queries[index] + "\n Time taken: "
								+ diff + "\n");

				// The plan is taken after the statement ran, with the same bind arguments.
				StoreCursor cursorPlan = store.executeRead("EXPLAIN QUERY PLAN " + queries[index], _params);

				// Check for query plan
				if (cursorPlan != null && cursorPlan.moveNext()) {
					output.write("Plan: "
							+ cursorPlan.getValue("detail", String.class) + "\n\n");
				} else {
					output.write(index + ": QPlan is null\n\n");
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception(ex.getMessage());
		}

		finally {
			output.flush();
		}
	}

	/**
	 * Get a reference to the text file where we store all performance data
	 * collected from this class.
	 */
	public Writer getOutputFile() throws IOException {
		// Created on first use and again after closeOutputFile. FileWriter without append
		// overwrites any earlier QueryPlans.txt.
		if (output == null) {
			// The file goes under the app folder's SyncCache folder, the same folder name
			// SyncFileStore uses for its default path.
			String path = Platform.getInstance().getAppFolderPath() + "/" + INTERNAL_DATABASE_FOLDER;

			File file = new File(path);

			// Creates missing parent folders so the FileWriter below can open the file.
			if (file.isDirectory() == false) {
				file.mkdirs();
			}

			path = path + "/" + "QueryPlans.txt";

			// Write the output string to output file
			output = new BufferedWriter(new FileWriter(path));

			// The header records when this file was opened, so each reopening after
			// closeOutputFile starts a new dated file.
			DateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
			String date = dateFormat.format(new Date()).trim();
			output.write("\n \tSync Cache - Query Planner - " + date + " \n");
			output.write(" \t--------------------------------------------- \n\n");
		}

		return output;
	}

	/**
	 * Close the text file where we store all performance data collected from
	 * this class.
	 */
	public void closeOutputFile() throws IOException {
		// output is cleared after close, so the next use opens the file anew.
		if (output != null) {
			// Closing flushes buffered text; a later write through a reference to the closed
			// writer would throw.
			output.close();
			output = null;
		}
	}

}
