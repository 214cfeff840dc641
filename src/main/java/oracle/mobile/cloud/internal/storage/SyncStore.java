/*
 * Keeps an on-device SQL cache of resource objects, collections and files, with each row keyed by
 * a hashed URI; subclasses supply executeRead, executeUpdates and purge, and this class builds
 * every SQL string. Table and trigger DDL comes from the property maps that StorageResourceHelper
 * returns, and INSERT, UPDATE and SELECT strings are built on first use and cached per class. Each
 * object is split between the shared ResourceObject table and a per-class table that share the
 * same Pid. ObjectReferences links object and alias URIs to collection URIs, and triggers cascade
 * deletes along those links. Startup and expiry routines evict or mark rows by policy and page
 * through rows that are due, and registered observers are told after each object or collection
 * write.
 */
package oracle.mobile.cloud.internal.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.mobile.cloud.internal.JsonResourceObject;
import oracle.mobile.cloud.internal.ResourceCollection;
import oracle.mobile.cloud.internal.ResourceFile;
import oracle.mobile.cloud.internal.ResourceObject;
import oracle.mobile.cloud.internal.SyncPolicy;
import oracle.mobile.cloud.internal.SyncResource;
import oracle.mobile.cloud.internal.SyncStoreObservable;
import oracle.mobile.cloud.internal.SyncStoreObserver;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.processor.CollectionHandler;
import oracle.mobile.cloud.internal.processor.ResourceKind;

public abstract class SyncStore {

    /**
     * Subclasses run one parameterized SELECT, binding params in order to its '?' placeholders.
     * Every caller here treats a null cursor the same as an empty result.
     */
    protected abstract StoreCursor executeRead(String query, String[] params) throws Exception;

    /**
     * queries and params are parallel arrays: params[i] is itself an Object[] of bind values for
     * queries[i], and it is empty when the values are already written into the SQL. Several
     * callers pass statements whose results depend on the earlier ones in the same call.
     */
    protected abstract void executeUpdates(String[] queries, Object[] params) throws Exception;

    public abstract void purge() throws Exception;
    
    
    /**
     * Each constructor call replaces this with the newest instance, and the generation methods
     * synchronize on it. At least one SyncStore must exist before those methods run, because
     * synchronizing on a null reference throws NullPointerException.
     */
    private static SyncStore syncStore = null;

    /**
     * getInternalFileFolderPath ends with this as its last path segment.
     */
    protected static final String INTERNAL_FILE_FOLDER = "SCFileStorage";

    protected static final String DATABASE_NAME = "SyncCache.db";
    protected static final String INTERNAL_DATABASE_FOLDER = "SyncCache";
    protected static final int DATABASE_VERSION = 10;
    /**
     * Name of a plain-text file in the database folder whose first line holds the schema version
     * as a decimal number. setDbUserVersion writes it and getDbUserVersion reads it.
     */
    protected static final String DATABASE_VERSION_FILE = "SCDbVersion";

    /**
     * Takes the fully qualified class name and strips the package name plus its dot, leaving
     * "SyncStore". The same substring pattern turns classes into table names throughout this
     * class.
     */
    private static final String TAG = SyncStore.class.getName().substring(SyncStore.class.getPackage().getName().length() + 1);
    /**
     * The T and the Z in the pattern are quoted literals, so the pattern itself does no time zone
     * conversion. It is not referenced in this class.
     */
    protected static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");


    /**
     * Number of extra seconds added to the expiry cutoff in loadExpiredItems. It is set through
     * setTimeShift, and at 0 the cutoff is one second past the current time.
     */
    private int timeShift = 0;

    /**
     * Reads the shared counter while holding the lock on the static instance, so the value is
     * consistent with incrementDBGeneration.
     */
    public static int getDBGeneration() {
        synchronized (syncStore) {
            return dbGeneration;
        }
    }

    /**
     * Raises the counter so that callers holding an older value get true from
     * isDBGenerationChanged. It is not called in this class.
     */
    protected void incrementDBGeneration() {
        synchronized (syncStore) {
            dbGeneration++;
        }
    }

    /**
     * Returns true only when the given value is strictly below the current counter. For example, a
     * caller that saved 3 gets true once the counter reaches 4, and a value equal to or above the
     * counter returns false.
     */
    public static boolean isDBGenerationChanged(int _dbGeneration) {
        synchronized (syncStore) {
            if (_dbGeneration < dbGeneration)
                return true;
        }
        return false;
    }

    /**
     * A name counts if either the ResourceObject or the SyncResource property map has it. Create,
     * update and DDL code use this test to send a column to the shared ResourceObject table
     * instead of the per-class table.
     */
    protected boolean isResourceObjectProperty(String name) {
        return StorageResourceHelper.getResourceProperties(ResourceObject.class).containsKey(name) ||
                StorageResourceHelper.getResourceProperties(SyncResource.class).containsKey(name);
    }

    /**
     * Same membership test as isResourceObjectProperty, against the ResourceFile and SyncResource
     * maps. It filters the columns of the single ResourceFile table.
     */
    protected boolean isResourceFileProperty(String name) {
        return StorageResourceHelper.getResourceProperties(ResourceFile.class).containsKey(name) ||
                StorageResourceHelper.getResourceProperties(SyncResource.class).containsKey(name);
    }

    /**
     * Same membership test against the ResourceCollection and SyncResource maps. For collection
     * subclasses, a true result means the column lives in the ResourceCollection table.
     */
    protected boolean isResourceCollectionProperty(String name) {
        return StorageResourceHelper.getResourceProperties(ResourceCollection.class).containsKey(name) ||
                StorageResourceHelper.getResourceProperties(SyncResource.class).containsKey(name);
    }

    /**
     * Static, so every instance shares this counter. It starts at 0 each time the class is loaded.
     */
    private static int dbGeneration = 0;

    // Row ids are the low 64 bits of the SHA-256 hash of the uri
    protected long StringToIntegerVal(String strOriginal) throws Exception {
        BigInteger val = null;

        try {
            // The URI is hashed as bytes from String.getBytes(), which uses the platform default
            // charset, so the same URI gives the same Pid only under the same charset.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(strOriginal.getBytes());
            byte[] output = digest.digest();
            // Signum 1 makes the 32-byte digest a non-negative number; the sign handling happens
            // later in longValue().
            val = new BigInteger(1, output);

        } catch (Exception e) {
            if (Logger.isLoaggable(Logger.ERROR)) {
                Logger.error(TAG, e.getMessage());
            }
            // Any failure is logged and rethrown as a plain Exception that carries only the
            // message text.
            throw new Exception(e.getMessage());
        }

        // longValue() returns the low-order 64 bits, so a Pid can be negative. Callers turn it
        // into a decimal string with String.valueOf before binding it.
        return val.longValue();
    }

    /**
     * Shared table holding the common columns of every object type; each per-class table joins to
     * it through Pid.
     */
    private static final String ResourceObjectTableName = "ResourceObject";
    private static final String FileResourceTableName = "ResourceFile";
    private static final String ResourceCollectionTableName = "ResourceCollection";
    /**
     * Link table between object or alias URIs and collection URIs; the triggers built in
     * addTableCreateStatementsForResourceCollections cascade deletes through it.
     */
    private static final String ObjectReferencesTableName = "ObjectReferences";

    /**
     * For each registered resource type, builds a CREATE TABLE named after the class's simple
     * name, with a column per property whose SQL type comes from getDatabaseTypeForClass.
     * ResourceObject gets every column; derived types keep Uri plus the columns only they define.
     * Every table gets Pid INTEGER PRIMARY KEY, and each derived type also gets a delete trigger.
     */
    private void addTableCreateStatementsForResourceObjects(ArrayList arrayStmts) {

        String className = null;
        String tableCreateStatement;
        String name;
        Class currentClass, propertyClass;
        StorageResourceHelper.ResourceProperty resourceProperty = null;

        Class[] resourceTypes = ResourceContainer.getResourceTypes();
        for (int i = 0; i < resourceTypes.length; i++) {

            currentClass = resourceTypes[i];
            // Only the simple name is kept, so two types with the same simple name in different
            // packages would map to the same table.
            className = currentClass.getName().substring(currentClass.getPackage().getName().length() + 1);
            tableCreateStatement = "CREATE TABLE IF NOT EXISTS  " + className + " (";

            HashMap properties = StorageResourceHelper.getResourceProperties(currentClass);
            Iterator nameIter = properties.keySet().iterator();
            while (nameIter.hasNext()) {
                name = (String) nameIter.next();
                resourceProperty = (StorageResourceHelper.ResourceProperty) properties.get(name);
                propertyClass = resourceProperty.Type;

                // Skip updating for derived tables the properties defined at the ResourceObject table level;
                if (currentClass != ResourceObject.class && isResourceObjectProperty(name) && name.compareTo("Uri") != 0)
                    continue;

                // Each column is followed by " , ", so appending the Pid clause next leaves no
                // dangling comma.
                tableCreateStatement += name + " " + getDatabaseTypeForClass(propertyClass);
                if (name.equalsIgnoreCase("Uri")) {
                    tableCreateStatement = tableCreateStatement + " NOT NULL ";
                }
                tableCreateStatement = tableCreateStatement + " , ";
            }

            // Pid is the row key that links a derived row to its ResourceObject row; the create
            // methods bind the same hashed URI into both.
            tableCreateStatement = tableCreateStatement + "Pid INTEGER PRIMARY KEY ";

            // Derived tables drop their rows when the matching ResourceObject row is deleted
            if (currentClass != ResourceObject.class) {
                // The trigger compares old.ResourceType with the fully qualified class name, not
                // the table name. Deleting a ResourceObject row whose ResourceType is pkg.Foo with
                // Uri u removes only the Foo rows with Uri u, and the triggers for other types
                // match nothing.
                String triggerCreateStatement = "CREATE TRIGGER IF NOT EXISTS OnDeleteResourceObject_" + className
                        + " DELETE ON " + ResourceObjectTableName
                        + " BEGIN "
                        + " DELETE FROM " + className + " WHERE old.ResourceType = '" + currentClass.getName() + "'"
                        + " AND Uri = old.Uri; "
                        + " END; ";
                arrayStmts.add(triggerCreateStatement);
            }

            tableCreateStatement = tableCreateStatement + " );";

            arrayStmts.add(tableCreateStatement);
        }
    }

    /**
     * Builds a single ResourceFile table from the ResourceFile property map, using
     * getDatabaseTypeForClass for each column type and ending with Pid INTEGER PRIMARY KEY.
     */
    private void addTableCreateStatementsForResourceFile(ArrayList arrayStmts) {

        String className = FileResourceTableName;
        String tableCreateStatement;
        String name;
        Class propertyClass;
        StorageResourceHelper.ResourceProperty resourceProperty = null;

        tableCreateStatement = "CREATE TABLE IF NOT EXISTS  " + className + " (";

        HashMap properties = StorageResourceHelper.getResourceProperties(ResourceFile.class);
        Iterator nameIter = properties.keySet().iterator();
        while (nameIter.hasNext()) {
            name = (String) nameIter.next();
            resourceProperty = (StorageResourceHelper.ResourceProperty) properties.get(name);
            propertyClass = resourceProperty.Type;

            if (!isResourceFileProperty(name)) continue;

            tableCreateStatement += name + " " + getDatabaseTypeForClass(propertyClass);
            tableCreateStatement = tableCreateStatement + " , ";
        }

        tableCreateStatement = tableCreateStatement + "Pid INTEGER PRIMARY KEY ";
        if (tableCreateStatement.endsWith(", ")) {
            tableCreateStatement = tableCreateStatement.substring(0, tableCreateStatement.length() - 3);
        }

        tableCreateStatement = tableCreateStatement + " );";
        arrayStmts.add(tableCreateStatement);
    }

    /**
     * Returns raw DDL for the subclass to run, in this order: object tables with their triggers,
     * the file table, then collection tables, ObjectReferences and its triggers. Every statement
     * uses IF NOT EXISTS, so running them again leaves existing tables in place.
     */
    protected ArrayList getTableCreateStatements() {

        ArrayList tableCreateStatements = new ArrayList();

        //Resource Objects
        addTableCreateStatementsForResourceObjects(tableCreateStatements);

        //Resource BinaryFiles
        addTableCreateStatementsForResourceFile(tableCreateStatements);

        //Resource Collections
        addTableCreateStatementsForResourceCollections(tableCreateStatements);

        return tableCreateStatements;
    }

    /**
     * Lists a drop for each resource type table and each collection type table, then for
     * ResourceFile and ObjectReferences. Dropping a table in SQLite also drops the triggers
     * defined on it.
     */
    public ArrayList getTableDropStatements() {

        ArrayList dropTableStatements = new ArrayList();
        String className = null, dropTableStatement = "";

        // Table names come from the same simple-name rule as the create statements, so each drop
        // here matches a table those statements made.
        Class[] resourceTypes = ResourceContainer.getResourceTypes();
        Class currentClass;

        for (int i = 0; i < resourceTypes.length; i++) {
            currentClass = resourceTypes[i];
            className = currentClass.getName().substring(currentClass.getPackage().getName().length() + 1);

            dropTableStatement = "drop table if exists " + className + ";";
            dropTableStatements.add(dropTableStatement);
        }

        Class[] collectionTypes = ResourceContainer.getResourceCollectionTypes();

        for (int i = 0; i < collectionTypes.length; i++) {
            currentClass = collectionTypes[i];
            className = currentClass.getName().substring(currentClass.getPackage().getName().length() + 1);

            dropTableStatement = "drop table if exists " + className + ";";
            dropTableStatements.add(dropTableStatement);
        }

        dropTableStatement = "drop table if exists ResourceFile;";
        dropTableStatements.add(dropTableStatement);

        dropTableStatement = "drop table if exists ObjectReferences;";
        dropTableStatements.add(dropTableStatement);

        return dropTableStatements;
    }

    protected ArrayList getCreateIndexStatements() {
        ArrayList idxList = new ArrayList();
        // The column order matches the filter in loadExpiredObjects: State equality, then the
        // NextExpiryAt range, then Pid ordering and paging.
        String strIndex = "CREATE INDEX If Not Exists idxExpiry ON " + ResourceObjectTableName
                + " ( State, NextExpiryAt, Pid )";

        idxList.add(strIndex);
        return idxList;
    }

    /**
     * Counterpart of getCreateIndexStatements; IF EXISTS lets it run when the index was never
     * created.
     */
    protected ArrayList getDropIndexStatements() {
        ArrayList idxList = new ArrayList();

        String strIndex = "DROP INDEX If Exists idxExpiry";
        idxList.add(strIndex);

        return idxList;
    }

    /**
     * For each collection type, builds its table. ResourceCollection itself gets every property
     * column, and subtypes get Uri plus only the columns that ResourceCollection and SyncResource
     * lack. It then adds ObjectReferences and three delete triggers that tie collections,
     * references and objects together.
     */
    private void addTableCreateStatementsForResourceCollections(ArrayList arrayStmts) {

        String className = null;
        String tableCreateStatement;
        String name;
        Class currentClass, propertyClass;
        StorageResourceHelper.ResourceProperty resourceProperty = null;

        Class[] collectionTypes = ResourceContainer.getResourceCollectionTypes();
        for (int i = 0; i < collectionTypes.length; i++) {

            currentClass = collectionTypes[i];
            className = currentClass.getName().substring(currentClass.getPackage().getName().length() + 1);

            tableCreateStatement = "CREATE TABLE IF NOT EXISTS  " + className + " (";

            HashMap properties = StorageResourceHelper.getResourceProperties(currentClass);
            Iterator nameIter = properties.keySet().iterator();
            while (nameIter.hasNext()) {
                name = (String) nameIter.next();
                resourceProperty = (StorageResourceHelper.ResourceProperty) properties.get(name);
                propertyClass = resourceProperty.Type;

                // Worked case: for a subtype with properties Uri, ETag and Extra, where ETag is a
                // base property, the table gets Uri and Extra; the base table holds ETag.
                if (currentClass == ResourceCollection.class || !isResourceCollectionProperty(name) || name.equalsIgnoreCase("Uri")) {
                    tableCreateStatement = tableCreateStatement + name + " " + getDatabaseTypeForClass(propertyClass);
                    tableCreateStatement = tableCreateStatement + " , ";
                }
            }

            tableCreateStatement = tableCreateStatement + "Pid INTEGER PRIMARY KEY ";
            if (tableCreateStatement.endsWith(", ")) {
                tableCreateStatement = tableCreateStatement.substring(0, tableCreateStatement.length() - 3);
            }

            tableCreateStatement = tableCreateStatement + " );";
            arrayStmts.add(tableCreateStatement);
        }

        // The primary key (AliasUri, CollectionUri) allows one row per alias in each collection,
        // while Pid is not unique here. Combined with the INSERT OR IGNORE in
        // getInsertObjectReferencesQuery, re-adding an alias keeps the first row and its rowid,
        // which readResourceCollection uses for ordering.
        tableCreateStatement = "CREATE TABLE IF NOT EXISTS " + ObjectReferencesTableName + " (Pid INTEGER, AliasUri TEXT NOT NULL, ObjectUri TEXT NOT NULL, CollectionUri TEXT NOT NULL , PRIMARY KEY (AliasUri, CollectionUri) );";
        arrayStmts.add(tableCreateStatement);

        // Deletes the object row only when no other reference still points at its ObjectUri. For
        // example, an object listed in collections A and B survives clearing A and is removed once
        // its B reference is deleted too; its derived row then goes through that type's trigger.
        String triggerCreateStatement = "CREATE TRIGGER IF NOT EXISTS OnDeleteResourceObjectReferences"
                + " DELETE ON " + ObjectReferencesTableName
                + " BEGIN "
                + " DELETE FROM " + ResourceObjectTableName + " WHERE Uri = old.ObjectUri "
                + " AND NOT EXISTS ( SELECT 1 from " + ObjectReferencesTableName + " WHERE ObjectUri = old.ObjectUri AND rowid != old.rowid ); "
                + " END; ";
        arrayStmts.add(triggerCreateStatement);

        // Deleting a collection row removes all of its references, which in turn lets
        // OnDeleteResourceObjectReferences remove objects that no other collection lists.
        triggerCreateStatement = "CREATE TRIGGER IF NOT EXISTS OnDeleteResourceCollection"
                + " DELETE ON " + ResourceCollectionTableName
                + " BEGIN "
                + " DELETE FROM " + ObjectReferencesTableName + " WHERE CollectionUri = old.Uri; "
                + " END; ";
        arrayStmts.add(triggerCreateStatement);

        // Deleting an object row removes every reference that still names it, whatever the
        // collection.
        triggerCreateStatement = "CREATE TRIGGER IF NOT EXISTS OnDeleteResourceObject"
                + " DELETE ON " + ResourceObjectTableName
                + " BEGIN "
                + " DELETE FROM " + ObjectReferencesTableName + " WHERE ObjectUri = old.Uri; "
                + " END; ";
        arrayStmts.add(triggerCreateStatement);

    }

    /**
     * These three lookup strings are built together the first time getCachedResourceKind runs.
     */
    private String objectReferenceExistsQuery = null;
    private String collectionExistsQuery = null;
    private String fileExistsQuery = null;

    /**
     * Checks three sources in a fixed order and returns the first match: ObjectReferences by
     * ObjectUri or AliasUri, then the ResourceCollection table by Uri, then the ResourceFile table
     * by Uri. An object row with no reference row is not found here. Any read error is logged and
     * the method reports ResourceKindUnknown.
     */
    public int getCachedResourceKind(String uri) {
        try {
            if (objectReferenceExistsQuery == null || fileExistsQuery == null || collectionExistsQuery == null) {
                objectReferenceExistsQuery = "SELECT 1 from " + ObjectReferencesTableName + " WHERE " + "ObjectUri" + " = ? OR AliasUri = ?";
                collectionExistsQuery = "SELECT 1 from " + ResourceCollectionTableName + " WHERE Uri" + " = ?";
                fileExistsQuery = "SELECT 1 from " + FileResourceTableName + " WHERE Uri" + " = ?";
            }
            //Check if this Uri is present as a resource
            StoreCursor cursor = executeRead(objectReferenceExistsQuery, new String[] { uri, uri });

            if (cursor != null && cursor.moveNext()) {
                return ResourceKind.ResourceKindObject;
            }

            //Check if this Uri is present as a collection
            cursor = executeRead(collectionExistsQuery, new String[] { uri });

            if (cursor != null && cursor.moveNext()) {
                return ResourceKind.ResourceKindCollection;
            }

            cursor = executeRead(fileExistsQuery, new String[] { uri });

            if (cursor != null && cursor.moveNext()) {
                return ResourceKind.ResourceKindFile;
            }
        } catch (Exception e) {
            if (Logger.isLoaggable(Logger.ERROR)) {
                Logger.error("SyncStore", "Error reading the store", e);
            }
        }

        return ResourceKind.ResourceKindUnknown;
    }

    private String readObjectByUriQuery = null;

    /**
     * Reads only the shared ResourceObject row for the hashed URI and fills a JsonResourceObject
     * from whatever columns are there. Properties the cursor cannot supply are left unset, because
     * each lookup swallows its own failure. Returns null when no row exists.
     */
    public ResourceObject readResourceObject(String uri) throws Exception {

        StorageResourceHelper.ResourceProperty resourceProperty;
        StoreCursor cursor;

        String pid = String.valueOf(StringToIntegerVal(uri));

        //Initialize basic query to read
        if (readObjectByUriQuery == null) {
            readObjectByUriQuery = "SELECT * FROM " + ResourceObjectTableName +
                    " WHERE " + ResourceObjectTableName + ".Pid = ?";
        }

        Class resourceClass = JsonResourceObject.class;
        // Creating one throwaway instance makes an uninstantiable class fail with an exception
        // before any query runs.
        resourceClass.newInstance();

        cursor = executeRead(readObjectByUriQuery, new String[] { pid });

        if (cursor != null && cursor.moveNext()) {
            HashMap propertyValues = new HashMap();

            HashMap properties = StorageResourceHelper.getResourceProperties(resourceClass);
            Iterator nameIter = properties.keySet().iterator();
            while (nameIter.hasNext()) {
                String name = (String) nameIter.next();
                resourceProperty = (StorageResourceHelper.ResourceProperty) properties.get(name);
                try {
                    // Each property is read on its own, so a column missing from the
                    // ResourceObject table skips only that property.
                    propertyValues.put(name, cursor.getValue(name, resourceProperty.Type));
                } catch (Exception e) {}
            }

            return ((ResourceObject) StorageResourceHelper.createResourceWithValues(resourceClass, propertyValues));
        }

        return null;
    }

    /**
     * Keyed by simple class name. The file queries share this map under ResourceFile and
     * ResourceFile_all_paths.
     */
    private HashMap readQueries = new HashMap();
    private HashMap readOfflineQueries = new HashMap();

    /**
     * Joins the shared row and the per-class row for the same hashed URI and fills every property
     * of resourceClass from the joined columns. There is no per-property catch here, so any
     * getValue failure propagates. Returns null when either row is missing.
     */
    public ResourceObject readResourceObject(String uri, Class resourceClass) throws Exception {

        StoreCursor cursor;

        String className = resourceClass.getName().substring(resourceClass.getPackage().getName().length() + 1);
        String pid = String.valueOf(StringToIntegerVal(uri));

        if (readQueries.containsKey(className) == false) {
            // A NATURAL JOIN matches on every column name the two tables share, which includes Pid
            // and Uri. Both Pid placeholders get the same hashed value.
            readQueries.put(className, "SELECT * FROM " + ResourceObjectTableName + " NATURAL JOIN " + className +
                    " WHERE " + ResourceObjectTableName + ".Pid = ? AND " + className + ".Pid = ?");
        }

        cursor = executeRead((String) readQueries.get(className), new String[] { pid, pid });

        if (cursor != null && cursor.moveNext()) {
            HashMap propertyValues = new HashMap();

            HashMap properties = StorageResourceHelper.getResourceProperties(resourceClass);
            Iterator nameIter = properties.keySet().iterator();
            while (nameIter.hasNext()) {
                String name = (String) nameIter.next();
                StorageResourceHelper.ResourceProperty property = (StorageResourceHelper.ResourceProperty) properties.get(name);
                propertyValues.put(name, cursor.getValue(name, property.Type));
            }
            return ((ResourceObject) StorageResourceHelper.createResourceWithValues(resourceClass, propertyValues));
        }
        return null;
    }

    /**
     * Cached INSERT strings, keyed by a simple class name or by the table names ResourceObject,
     * ResourceCollection and ResourceFile. createQueriesParamNames holds the property names in the
     * same order as the placeholders after Pid.
     */
    private HashMap createQueries = new HashMap();
    private HashMap createQueriesParamNames = new HashMap();

    public void createResourceObject(ResourceObject object, String aliasUri) throws Exception {
        createResourceObject(object, aliasUri, DefaultCollectionUri);
    }

    /**
     * Builds the two INSERT strings once per class from the first object's value map, then binds
     * each object's values by the stored name lists, so later objects bind correctly whatever
     * their own map order. It then runs three statements together: the shared row, the derived row
     * and a reference row linking the alias to collectionUri. Observers are told only after
     * executeUpdates returns without throwing.
     */
    public void createResourceObject(ResourceObject object, String aliasUri, String collectionUri) throws Exception {

        String className = object.getClass().getName().substring(object.getClass().getPackage().getName().length() + 1);
        String resourceObjectClassName = ResourceObjectTableName;
        String name;
        HashMap params = StorageResourceHelper.getResourceValues(object);

        if (createQueries.containsKey(className) == false) {

            String insertDerived = "INSERT INTO " + className + "(Pid, ";
            String insertResourceObject = "INSERT INTO " + resourceObjectClassName + "(Pid, ";

            // The first placeholder in both VALUES lists is for Pid, which is bound before any
            // property.
            String insertDParam = " VALUES(?,";
            String insertROParam = " VALUES(?,";

            ArrayList paramNamesDerived = new ArrayList();
            ArrayList paramNamesResourceObject = new ArrayList();

            Iterator nameIter = params.keySet().iterator();
            while (nameIter.hasNext()) {
                name = (String) nameIter.next();
                if (isResourceObjectProperty(name)) {
                    insertResourceObject = insertResourceObject + name + ", ";
                    insertROParam = insertROParam + "?,";
                    paramNamesResourceObject.add(name);

                    //special case for Uri property (stored in both tables)
                    if (name.equalsIgnoreCase("Uri")) {
                        insertDParam = insertDParam + "?,";
                        insertDerived = insertDerived + name + ", ";
                        paramNamesDerived.add(name);
                    }
                } else {
                    insertDerived = insertDerived + name + ", ";
                    insertDParam = insertDParam + "?,";
                    paramNamesDerived.add(name);
                }
            }

            // Trailing separators are trimmed. With properties Uri (shared) and Name (derived),
            // the derived insert becomes INSERT INTO Foo(Pid, Uri, Name) VALUES(?,?,?);
            if (insertResourceObject.endsWith(", "))
                insertResourceObject = insertResourceObject.substring(0, insertResourceObject.length() - 2);
            if (insertDerived.endsWith(", "))
                insertDerived = insertDerived.substring(0, insertDerived.length() - 2);

            if (insertROParam.endsWith(","))
                insertROParam = insertROParam.substring(0, insertROParam.length() - 1);
            if (insertDParam.endsWith(","))
                insertDParam = insertDParam.substring(0, insertDParam.length() - 1);

            insertResourceObject = insertResourceObject + ")" + insertROParam + ");";
            insertDerived = insertDerived + ")" + insertDParam + ");";

            createQueries.put(className, insertDerived);
            createQueries.put(resourceObjectClassName, insertResourceObject);

            createQueriesParamNames.put(className, paramNamesDerived);
            createQueriesParamNames.put(resourceObjectClassName, paramNamesResourceObject);
        }

        ArrayList paramNamesResourceObject = (ArrayList) createQueriesParamNames.get(resourceObjectClassName);
        ArrayList paramNamesDerived = (ArrayList) createQueriesParamNames.get(className);

        ArrayList paramsResourceObject = new ArrayList(paramNamesResourceObject.size());
        ArrayList paramsDerived = new ArrayList(paramNamesDerived.size());
        String names = "";

        // The same hashed Pid goes into both tables and the reference row, which is what the join
        // queries and the per-type delete triggers match on.
        String pid = String.valueOf(StringToIntegerVal(object.getUri()));
        paramsResourceObject.add(pid);
        paramsDerived.add(pid);

        for (int i = 0; i < paramNamesResourceObject.size(); i++) {
            paramsResourceObject.add(params.get((String) paramNamesResourceObject.get(i)));
            names = names + ((String) paramNamesResourceObject.get(i)) + " ";
        }

        names = "";
        for (int i = 0; i < paramNamesDerived.size(); i++) {
            paramsDerived.add(params.get((String) paramNamesDerived.get(i)));
            names = names + ((String) paramNamesDerived.get(i)) + " ";
        }
        // The reference insert looks up Uri in ResourceObject through a subselect. It therefore
        // gives a real ObjectUri only when it runs after the ResourceObject insert; otherwise the
        // NOT NULL column gets NULL, and OR IGNORE drops the row.
        executeUpdates(new String[] { createQueries.get(resourceObjectClassName).toString(), createQueries.get(className).toString(), getInsertObjectReferencesQuery() }, new Object[] { paramsResourceObject.toArray(), paramsDerived.toArray(), new Object[] { pid, object.getUri(), aliasUri, collectionUri } });

        mSyncStoreObservable.notifyOnCreate(object);
    }

    private HashMap updateQueries = new HashMap();
    private HashMap updateQueriesParamNames = new HashMap();

    public void updateResourceObject(ResourceObject object, String aliasUri) throws Exception {
        updateResourceObject(object, aliasUri, DefaultCollectionUri);
    }

    /**
     * Builds two UPDATE statements once per class, leaving Uri and Pid out of the SET lists, and
     * keys the WHERE clause on the hashed URI. It then re-runs the reference insert, which adds
     * the alias and collection pair if new and leaves an existing pair untouched. Observers are
     * notified afterwards.
     */
    public void updateResourceObject(ResourceObject object, String aliasUri, String collectionUri) throws Exception {

        String className = object.getClass().getName().substring(object.getClass().getPackage().getName().length() + 1);
        String resourceObjectClassName = ResourceObjectTableName;
        String name;
        HashMap params = StorageResourceHelper.getResourceValues(object);

        if (updateQueries.containsKey(className) == false) {
            String updateDerived = "UPDATE " + className + " SET ";
            String updateResourceObject = "UPDATE " + resourceObjectClassName + " SET ";

            ArrayList paramNamesDerived = new ArrayList();
            ArrayList paramNamesResourceObject = new ArrayList();

            Iterator nameIter = params.keySet().iterator();
            while (nameIter.hasNext()) {
                name = (String) nameIter.next();
                if (name.equalsIgnoreCase("Uri") || name.equalsIgnoreCase("Pid"))
                    continue;

                if (isResourceObjectProperty(name)) {
                    updateResourceObject = updateResourceObject + name + "=?, ";
                    paramNamesResourceObject.add(name);
                } else {
                    updateDerived = updateDerived + name + "=?, ";
                    paramNamesDerived.add(name);
                }
            }

            if (updateResourceObject.endsWith(", "))
                updateResourceObject = updateResourceObject.substring(0, updateResourceObject.length() - 2);
            if (updateDerived.endsWith(", "))
                updateDerived = updateDerived.substring(0, updateDerived.length() - 2);

            // The WHERE placeholder comes last, so the Pid value is appended after all SET values
            // below.
            updateResourceObject = updateResourceObject + " WHERE Pid=?;";
            updateDerived = updateDerived + " WHERE Pid=?;";

            updateQueries.put(className, updateDerived);
            updateQueries.put(resourceObjectClassName, updateResourceObject);

            updateQueriesParamNames.put(className, paramNamesDerived);
            updateQueriesParamNames.put(resourceObjectClassName, paramNamesResourceObject);
        }

        ArrayList paramNamesResourceObject = (ArrayList) updateQueriesParamNames.get(resourceObjectClassName);
        ArrayList paramNamesDerived = (ArrayList) updateQueriesParamNames.get(className);

        ArrayList paramsResourceObject = new ArrayList(params.size());
        ArrayList paramsDerived = new ArrayList(params.size());

        for (int i = 0; i < paramNamesResourceObject.size(); i++) {
            paramsResourceObject.add(params.get((String) paramNamesResourceObject.get(i)));
        }

        for (int i = 0; i < paramNamesDerived.size(); i++) {
            paramsDerived.add(params.get((String) paramNamesDerived.get(i)));
        }

        // Appended last to line up with the trailing WHERE Pid=? placeholder.
        paramsResourceObject.add(String.valueOf(StringToIntegerVal(object.getUri())));
        paramsDerived.add(String.valueOf(StringToIntegerVal(object.getUri())));

        executeUpdates(new String[] { updateQueries.get(resourceObjectClassName).toString(), updateQueries.get(className).toString(), getInsertObjectReferencesQuery() }, new Object[] { paramsResourceObject.toArray(), paramsDerived.toArray(), new Object[] { String.valueOf(StringToIntegerVal(object.getUri())), object.getUri(), aliasUri, collectionUri } });

        mSyncStoreObservable.notifyOnUpdate(object);
    }

    private String insertObjectReferencesQuery = null;

    /**
     * Built once and shared by create and update. The subselect resolves ObjectUri from the
     * ResourceObject row, and OR IGNORE leaves an existing (AliasUri, CollectionUri) row
     * unchanged.
     */
    private String getInsertObjectReferencesQuery() {
        if (insertObjectReferencesQuery == null) {
            insertObjectReferencesQuery = "INSERT OR IGNORE INTO " + ObjectReferencesTableName +
                    "(Pid, ObjectUri, AliasUri, CollectionUri) VALUES (?, " +
                    "(SELECT Uri FROM " + ResourceObjectTableName + " WHERE Uri = ?), ?, ?)";
        }

        return insertObjectReferencesQuery;
    }

    private String deleteQuery = null;

    public void deleteResourceObject(String uri) throws Exception {
        deleteResourceObject(uri, DefaultCollectionUri);
    }

    /**
     * Removes only the reference rows in the given collection that match by Pid, object URI or
     * alias; the object row itself goes only through the OnDeleteResourceObjectReferences trigger
     * once no references remain. A null collectionUri falls back to the default collection.
     * Observers are notified even when no row matched.
     */
    public void deleteResourceObject(String uri, String collectionUri) throws Exception {
        if (collectionUri == null)
            collectionUri = DefaultCollectionUri;

        if (deleteQuery == null) {
            deleteQuery = "DELETE FROM " + ObjectReferencesTableName + " WHERE (Pid=? OR ObjectUri=? OR AliasUri=?) AND CollectionUri = ?;";
        }
        executeUpdates(new String[] { deleteQuery }, new Object[] { new Object[] { String.valueOf(StringToIntegerVal(uri)), uri, uri, collectionUri } });
        mSyncStoreObservable.notifyOnDelete(uri);

    }

    /**
     * Builds the INSERT once under the key ResourceCollection, keeping only ResourceCollection and
     * SyncResource properties, so subclass-only fields of a collection are not stored by this
     * method. Pid is bound first, then the values in the stored name order; observers are notified
     * afterwards.
     */
    public void createResourceCollection(ResourceCollection collection) throws Exception {

        String resourceCollectionClassName = ResourceCollectionTableName;
        String name;

        HashMap params = StorageResourceHelper.getResourceValues(collection);

        if (createQueries.containsKey(resourceCollectionClassName) == false) {
            String insertResourceCollection = "INSERT INTO " + resourceCollectionClassName + "(Pid, ";
            String insertRCParam = " VALUES(?, ";

            ArrayList paramNamesResourceCollection = new ArrayList();

            Iterator nameIter = params.keySet().iterator();
            while (nameIter.hasNext()) {
                name = (String) nameIter.next();

                if (isResourceCollectionProperty(name)) {
                    insertResourceCollection = insertResourceCollection + name + ", ";
                    insertRCParam = insertRCParam + "?,";
                    paramNamesResourceCollection.add(name);
                }
            }

            if (insertResourceCollection.endsWith(", "))
                insertResourceCollection = insertResourceCollection.substring(0, insertResourceCollection.length() - 2);

            if (insertRCParam.endsWith(","))
                insertRCParam = insertRCParam.substring(0, insertRCParam.length() - 1);

            insertResourceCollection = insertResourceCollection + ")" + insertRCParam + ");";

            createQueries.put(resourceCollectionClassName, insertResourceCollection);
            createQueriesParamNames.put(resourceCollectionClassName, paramNamesResourceCollection);
        }

        ArrayList paramNamesResourceCollection = (ArrayList) createQueriesParamNames.get(resourceCollectionClassName);

        ArrayList paramsResourceCollection = new ArrayList(paramNamesResourceCollection.size() + 1);
        String names = "";

        paramsResourceCollection.add(String.valueOf(StringToIntegerVal(collection.getUri())));

        for (int i = 0; i < paramNamesResourceCollection.size(); i++) {
            paramsResourceCollection.add(params.get((String) paramNamesResourceCollection.get(i)));
            names = names + ((String) paramNamesResourceCollection.get(i)) + " ";
        }

        executeUpdates(new String[] { createQueries.get(resourceCollectionClassName).toString() }, new Object[] { paramsResourceCollection.toArray() });

        mSyncStoreObservable.notifyOnCreate(collection);
    }

    /**
     * Updates the ResourceCollection row whose Pid matches the hashed URI, leaving Uri and Pid out
     * of SET, with the column list cached on first use. Observers are notified afterwards.
     */
    public void updateResourceCollection(ResourceCollection collection) throws Exception {
        String resourceCollectionClassName = ResourceCollectionTableName;
        String name;
        HashMap params = StorageResourceHelper.getResourceValues(collection);

        if (updateQueries.containsKey(resourceCollectionClassName) == false) {
            String updateResourceCollection = "UPDATE " + resourceCollectionClassName + " SET ";

            ArrayList paramNamesResourceCollection = new ArrayList();

            Iterator nameIter = params.keySet().iterator();
            while (nameIter.hasNext()) {
                name = (String) nameIter.next();
                if (name.equalsIgnoreCase("Uri") || name.equalsIgnoreCase("Pid"))
                    continue;

                if (isResourceCollectionProperty(name)) {
                    updateResourceCollection = updateResourceCollection + name + "=?, ";
                    paramNamesResourceCollection.add(name);
                }
            }

            if (updateResourceCollection.endsWith(", "))
                updateResourceCollection = updateResourceCollection.substring(0, updateResourceCollection.length() - 2);

            updateResourceCollection = updateResourceCollection + " WHERE Pid = ?;";

            updateQueries.put(resourceCollectionClassName, updateResourceCollection);
            updateQueriesParamNames.put(resourceCollectionClassName, paramNamesResourceCollection);
        }

        ArrayList paramsResourceCollection = new ArrayList(params.size());
        ArrayList paramNamesResourceCollection = (ArrayList) updateQueriesParamNames.get(resourceCollectionClassName);

        for (int i = 0; i < paramNamesResourceCollection.size(); i++) {
            paramsResourceCollection.add(params.get((String) paramNamesResourceCollection.get(i)));
        }
        // Appended last to match the trailing WHERE Pid = ? placeholder.
        paramsResourceCollection.add(String.valueOf(StringToIntegerVal(collection.getUri())));

        executeUpdates(new String[] { updateQueries.get(resourceCollectionClassName).toString() }, new Object[] { paramsResourceCollection.toArray() });

        mSyncStoreObservable.notifyOnUpdate(collection);
    }

    private String readCollectionQuery = null;
    private String readOfflineCollectionQuery = null;
    /**
     * Member queries keyed by the element class's simple name, since each joins a different
     * per-class table.
     */
    private HashMap collectionReadQueries = new HashMap();

    /**
     * Reads the collection row by hashed URI and always builds a plain ResourceCollection from the
     * base properties. When populateObjects is true, it adds each member object of resourceClass
     * in the order the references were inserted; resourceClass is used only then. Returns null
     * when the collection row is missing.
     */
    public ResourceCollection readResourceCollection(String uri, Class resourceClass, boolean populateObjects) throws Exception {
        String name;
        StoreCursor cursor;

        if (readCollectionQuery == null) {
            readCollectionQuery = "SELECT * FROM " + ResourceCollectionTableName + " WHERE Pid=?";
        }

        String pid = String.valueOf(StringToIntegerVal(uri));
        cursor = executeRead(readCollectionQuery, new String[] { pid });

        if (cursor != null && cursor.moveNext()) {
            HashMap propertyValues = new HashMap();
            HashMap properties = StorageResourceHelper.getResourceProperties(ResourceCollection.class);
            Iterator nameIter = properties.keySet().iterator();
            while (nameIter.hasNext()) {
                name = (String) nameIter.next();
                StorageResourceHelper.ResourceProperty property = (StorageResourceHelper.ResourceProperty) properties.get(name);
                propertyValues.put(name, cursor.getValue(name, property.Type));
            }
            ResourceCollection collection = (ResourceCollection) StorageResourceHelper.createResourceWithValues(ResourceCollection.class, propertyValues);

            //get all the objects for ResourceCollection
            if (populateObjects) {
                String className = resourceClass.getName().substring(resourceClass.getPackage().getName().length() + 1);

                if (collectionReadQueries.containsKey(className) == false) {
                    // The ObjectReferences, ResourceObject and element tables are inner-joined on
                    // Pid, so members stored under another class's table drop out. CollectionUri
                    // is matched against the raw URI, not its hash.
                    collectionReadQueries.put(className,
                            "SELECT * FROM " + ObjectReferencesTableName +
                                    " JOIN " + ResourceObjectTableName +
                                    " JOIN " + className +
                                    " WHERE " + ObjectReferencesTableName + ".Pid = " + ResourceObjectTableName + ".Pid " +
                                    " AND " + ResourceObjectTableName + ".Pid" + " = " + className + ".Pid " +
                                    " AND " + ObjectReferencesTableName + ".CollectionUri" + " = ?" +
                                    " ORDER BY " + ObjectReferencesTableName + ".rowid");
                }

                // Worked form for class Foo: ... JOIN Foo WHERE ObjectReferences.Pid =
                // ResourceObject.Pid AND ResourceObject.Pid = Foo.Pid AND
                // ObjectReferences.CollectionUri = ? ORDER BY ObjectReferences.rowid.
                cursor = executeRead((String) collectionReadQueries.get(className), new String[] { uri });

                while (cursor != null && cursor.moveNext()) {
                    HashMap objectPropertyValues = new HashMap();

                    HashMap objectProperties = StorageResourceHelper.getResourceProperties(resourceClass);
                    Iterator nameIter1 = objectProperties.keySet().iterator();
                    while (nameIter1.hasNext()) {
                        name = (String) nameIter1.next();
                        StorageResourceHelper.ResourceProperty property = (StorageResourceHelper.ResourceProperty) objectProperties.get(name);
                        objectPropertyValues.put(name, cursor.getValue(name, property.Type));
                    }

                    collection.getObjects().add(StorageResourceHelper.createResourceWithValues(resourceClass, objectPropertyValues));
                }
            }
            return collection;
        }

        return null;
    }

    private String deleteCollectionQuery = null;

    /**
     * Deletes the collection row by hashed URI. The OnDeleteResourceCollection trigger removes its
     * references, and objects that no other collection lists follow. Observers are notified.
     */
    public void deleteResourceCollection(String uri) throws Exception {

        if (deleteCollectionQuery == null) {
            deleteCollectionQuery = "DELETE FROM " + ResourceCollectionTableName + " WHERE Pid=?;";
        }

        String pid = String.valueOf(StringToIntegerVal(uri));

        executeUpdates(new String[] { deleteCollectionQuery }, new Object[] { new Object[] { pid } });

        mSyncStoreObservable.notifyOnDelete(uri);
    }

    private String clearCollectionQuery = null;

    /**
     * Removes every membership in the collection but keeps the collection row itself; objects left
     * with no reference are deleted by trigger. No observer is notified.
     */
    public void clearResourceCollection(String uri) throws Exception {

        if (clearCollectionQuery == null) {
            clearCollectionQuery = "DELETE FROM " + ObjectReferencesTableName + " WHERE CollectionUri=?;";
        }

        executeUpdates(new String[] { clearCollectionQuery }, new Object[] { new Object[] { uri } });

    }

    private String collectionExpiryQuery = null;
    private String evictObjectQuery = null;

    /**
     * Marks every collection that lists this URI, as an object or an alias, as due now and clears
     * its ETag. It then removes all of those references in every collection, and finally calls
     * deleteResourceObject for the default collection, which also notifies observers.
     */
    public void evictResourceObject(String uri) throws Exception {

        Date now = new Date();
        long nextExpiryAt = now.getTime();

        if (collectionExpiryQuery == null) {
            collectionExpiryQuery = "UPDATE " + ResourceCollectionTableName + " SET NextExpiryAt=?, ETag=NULL " +
                    "WHERE Uri IN (SELECT DISTINCT CollectionUri FROM " + ObjectReferencesTableName +
                    " WHERE ObjectUri=? OR AliasUri=?); ";
        }

        if (evictObjectQuery == null) {
            evictObjectQuery = "DELETE FROM " + ObjectReferencesTableName + " WHERE ObjectUri=? OR AliasUri=?;";
        }

        // The expiry update must come before the reference delete, because its subselect reads the
        // ObjectReferences rows that the delete removes.
        executeUpdates(new String[] { collectionExpiryQuery, evictObjectQuery }, new Object[] { new Object[] { new Long(nextExpiryAt), uri, uri }, new Object[] { uri, uri } });

        deleteResourceObject(uri);
    }

    /**
     * The collection's JSON file goes with its row, as a file's does.
     */
    public void evictResourceCollection(String uri) throws Exception {
        // The row has to be read before it is deleted, since readResourceCollection returns null
        // once the row is gone; populateObjects is false because only the collection itself is
        // needed.
        ResourceCollection collection = readResourceCollection(uri, JsonResourceObject.class, false);
        deleteResourceCollection(uri);
        CollectionHandler.deleteCachedCollectionFile(collection);
    }

    /**
     * Removes, in three passes, the collections, objects and files whose policies call for
     * eviction at startup once expired. For collections and files, the backing file paths are read
     * first, the rows deleted, and then the files removed from disk. Objects are deleted by SQL
     * alone, with triggers cascading to references and derived rows.
     */
    public void evictOnStartup() throws Exception {
        // deletes all collections, objects and files with eviction policy 300 whose expiration policy is 200,
        // or 202 with an expiry time that has passed

        String collectionQuery, collectionExpiryQuery, fileQuery, filePathQuery, query;
        Date now = new Date();
        // Milliseconds since the epoch, the same unit as NextExpiryAt. With 5,000,000, a row set
        // to expire after a time with NextExpiryAt 4,999,000 matches, while one at 5,000,001 is
        // kept.
        long nextExpiryAt = now.getTime();

        // Policy constants and the cutoff are written straight into the SQL, so this statement
        // takes no bind values.
        collectionQuery = "DELETE FROM " + ResourceCollectionTableName +
                " WHERE" +
                " (" + "EvictionPolicy" + "=" + SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP + ") AND" +
                                " (" + "ExpirationPolicy" + "=" + SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART +
                                " OR (" + "ExpirationPolicy" + "=" + SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER +
                                " AND NextExpiryAt <= " + nextExpiryAt + " ))";

        // The JSON files of these collections are removed with their rows, as the files below are.
        StoreCursor collectionCursor = executeRead("SELECT CacheFilePath FROM " + ResourceCollectionTableName +
                " WHERE (EvictionPolicy=?) AND (ExpirationPolicy=? OR (ExpirationPolicy=? AND NextExpiryAt <= ?))",
                new String[] { String.valueOf(SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP),
                        String.valueOf(SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART),
                        String.valueOf(SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER), String.valueOf(nextExpiryAt) });
        List collectionFilesToDelete = new ArrayList();
        // Paths are collected before the delete because they cannot be read from the rows once
        // those rows are gone.
        while (collectionCursor != null && collectionCursor.moveNext()) {
            collectionFilesToDelete.add(collectionCursor.getValue("CacheFilePath", String.class));
        }

        executeUpdates(new String[] { collectionQuery }, new Object[] { new Object[] {} });
        for (int i = 0; i < collectionFilesToDelete.size(); i++) {
            // Null paths are skipped. File.delete returns false on failure, and that result is
            // ignored.
            if (collectionFilesToDelete.get(i) != null) {
                new File((String) collectionFilesToDelete.get(i)).delete();
            }
        }

        // Marks as due now, with ETag cleared, every collection that lists an object with restart
        // expiration and startup eviction. It runs before the object delete below, since its join
        // needs those object and reference rows.
        collectionExpiryQuery = "UPDATE " + ResourceCollectionTableName +
                " SET NextExpiryAt='" + nextExpiryAt +
                "', ETag=NULL WHERE Uri IN" +
                " (SELECT DISTINCT CollectionUri FROM " + ObjectReferencesTableName + " JOIN " + ResourceObjectTableName +
                " WHERE " + ObjectReferencesTableName + ".ObjectUri = " + ResourceObjectTableName + ".Uri " +
                " AND " + ResourceObjectTableName + ".ExpirationPolicy=" + SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART +
                " AND " + ResourceObjectTableName + ".EvictionPolicy=" + SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP + " ); ";

        query = "DELETE FROM " + ResourceObjectTableName +
                " WHERE " +
               " (" + "EvictionPolicy" + "=" + SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP + ") AND" +
                                " (" + "ExpirationPolicy" + "=" + SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART +
                                " OR (" + "ExpirationPolicy" + "=" + SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER +
                                " AND NextExpiryAt <= " + nextExpiryAt + "))";

        // Both statements have their values written into the SQL, so each gets an empty bind
        // array.
        executeUpdates(new String[] { collectionExpiryQuery, query }, new Object[] { new Object[] {}, new Object[] {} });

        filePathQuery = "SELECT * FROM " + FileResourceTableName +
                " WHERE " +
               " (" + "EvictionPolicy" + "=" + SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP + ") AND" +
               " (" + "ExpirationPolicy" + "=" + SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART +
                                " OR (" + "ExpirationPolicy" + "=" + SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER +
                                " AND NextExpiryAt <= " + nextExpiryAt + "))";

        // Only FilePath is used from each matching file row.
        StoreCursor cursor = executeRead(filePathQuery, new String[] {});
        List filesToDelete = new ArrayList();
        //Collect the file paths so the files can be removed after their rows are deleted
        while (cursor != null && cursor.moveNext()) {
            String filePath = (String) cursor.getValue("FilePath", String.class);
            filesToDelete.add(filePath);
        }

        fileQuery = "DELETE FROM " + FileResourceTableName +
                " WHERE " +
                " (" + "EvictionPolicy" + "=" + SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP + ") AND" +
                                " (" + "ExpirationPolicy" + "=" + SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART +
                                " OR (" + "ExpirationPolicy" + "=" + SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER +
                                " AND NextExpiryAt <= " + nextExpiryAt + "))";

        executeUpdates(new String[] { fileQuery }, new Object[] { new Object[] {} });

        // The files are removed only after their rows are deleted, so a failed row delete leaves
        // both the row and the file in place.
        for (int i = 0; i < filesToDelete.size(); i++) {
            String currFilePath = (String) filesToDelete.get(i);
            java.io.File file = new java.io.File(currFilePath);
            Logger.debug(TAG, "delete file " + currFilePath);
            file.delete();
        }
    }

    /**
     * Sets NextExpiryAt to the current time for every object, collection and file row with restart
     * expiration, so the next loadExpired call treats them as due. No row is deleted and ETags are
     * left unchanged.
     */
    public void expireOnStartup() throws Exception {
        // sets the next expiry of everything with expiration policy 200 to the current time so that if used, it would refresh

        String collectionQuery, objectQuery, fileQuery;
        Date now = new Date();
        long nextExpiryAt = now.getTime();

        collectionQuery = "UPDATE " + ResourceCollectionTableName + " SET NextExpiryAt='" + nextExpiryAt + "'" +
                " WHERE " + "ExpirationPolicy" + "=" + SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART;

        objectQuery = "UPDATE " + ResourceObjectTableName + " SET NextExpiryAt='" + nextExpiryAt + "'" +
                " WHERE " + "ExpirationPolicy" + "=" + SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART;

        fileQuery = "UPDATE " + FileResourceTableName + " SET NextExpiryAt='" + nextExpiryAt + "'" +
                " WHERE " + "ExpirationPolicy" + "=" + SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART;

        // The three updates are independent of each other; each table is marked using the same
        // timestamp.
        executeUpdates(new String[] { objectQuery, collectionQuery, fileQuery }, new Object[] { new Object[] {}, new Object[] {}, new Object[] {} });
    }

    private String expiredCollectionQuery = null, expiredItemQuery = null, expiredFileQuery = null;

    /**
     * Keyset paging over collections that are due and in state 0: up to limit rows with Pid above
     * startRowId, in ascending Pid order. To fetch the next page, pass the last item's getRowId().
     * Because Pids can be negative, a start of 0 leaves out rows with negative Pids.
     */
    public ExpiredItem[] loadExpiredCollections(long startRowId, int limit) throws Exception {
        if (expiredCollectionQuery == null) {
            expiredCollectionQuery = "SELECT * FROM " + ResourceCollectionTableName + " WHERE " + "nextExpiryAt" + " <= ? AND " + "State" + " = 0" + " AND " + "Pid" + " > ? ORDER BY " + "Pid" + " ASC LIMIT ?";
        }

        return loadExpiredItems(expiredCollectionQuery, startRowId, limit);
    }

    /**
     * Same paging as loadExpiredCollections over the ResourceObject table; idxExpiry covers its
     * filter and order.
     */
    public ExpiredItem[] loadExpiredObjects(long startRowId, int limit) throws Exception {
        if (expiredItemQuery == null) {
            expiredItemQuery = "SELECT * FROM " + ResourceObjectTableName + " WHERE " + "nextExpiryAt" + " <= ? AND " + "State" + " = 0" + " AND " + "Pid" + " > ? ORDER BY " + "Pid" + " ASC LIMIT ?";
        }

        return loadExpiredItems(expiredItemQuery, startRowId, limit);
    }

    /**
     * Same paging as loadExpiredCollections over the ResourceFile table.
     */
    public ExpiredItem[] loadExpiredFiles(long startRowId, int limit) throws Exception {
        if (expiredFileQuery == null) {
            expiredFileQuery = "SELECT * FROM " + FileResourceTableName + " WHERE " + "nextExpiryAt" + " <= ? AND " + "State" + " = 0" + " AND " + "Pid" + " > ? ORDER BY " + "Pid" + " ASC LIMIT ?";
        }

        return loadExpiredItems(expiredFileQuery, startRowId, limit);
    }

    /**
     * Runs one of the expiry queries with the cutoff, start Pid and limit, all bound as strings,
     * and turns each row into an ExpiredItem. It returns an empty array, not null, when nothing is
     * due.
     */
    private ExpiredItem[] loadExpiredItems(String query, long startRowId, int limit) throws Exception {

        ExpiredItem[] itemsArray = null;
        Date now = new Date();
        // The cutoff is in milliseconds, as NextExpiryAt is: one second ahead, plus timeShift
        // seconds. For example, getTime() of 5,000,999 ms with timeShift 10 gives 5,011,999, so
        // rows with nextExpiryAt <= 5,011,999 are due.
        String nextExpiryAt = new Long(now.getTime() + (1 + timeShift) * 1000L).toString();

        ArrayList returnObjects = new ArrayList();

        StoreCursor cursor = executeRead(query, new String[] { nextExpiryAt, String.valueOf(startRowId), String.valueOf(limit) });

        while (cursor != null && cursor.moveNext()) {
            long rowid = ((Long) cursor.getValue("Pid", Long.class)).longValue();
            String uri = (String) cursor.getValue("Uri", String.class);
            String etag = (String) cursor.getValue("ETag", String.class);
            String resourceType = (String) cursor.getValue("ResourceType", String.class);
            String elementType = null;
            // Only collection tables are read here with an ElementType column; for the others, the
            // failed lookup is caught and elementType stays null.
            try {
                elementType = (String) cursor.getValue("ElementType", String.class);
            } catch (Exception e) {

            }

            int evictionPolicy = ((Integer) cursor.getValue("EvictionPolicy", Integer.class)).intValue();
            int expirationPolicy = ((Integer) cursor.getValue("ExpirationPolicy", Integer.class)).intValue();
            int expireAfter = ((Integer) cursor.getValue("ExpireAfter", Integer.class)).intValue();

            // A row whose ResourceType or ElementType class cannot be loaded is logged and
            // skipped, so the array can be shorter than the number of rows read, and paging from
            // the last item's row id moves past it.
            try {
                returnObjects.add(new ExpiredItem(rowid, uri, etag, resourceType, evictionPolicy, expirationPolicy, expireAfter, elementType));
            } catch (Exception e) {
                if (Logger.isLoaggable(Logger.ERROR))
                    Logger.error("loadExpiredItems", "Exception in ExpiredItem construction:" + e);
            }
        }

        int count = returnObjects.size();
        itemsArray = new ExpiredItem[count];
        for (int i = 0; i < count; i++) {
            itemsArray[i] = ((ExpiredItem) returnObjects.get(i));
        }

        return itemsArray;
    }

    /**
     * A row that is due for refresh, holding its Pid, its stored policy values and the Class
     * objects loaded from the stored type names. It carries no data, so asking for a data stream
     * throws.
     */
    public class ExpiredItem extends SyncResource
    {
        private Class mClass;
        private Class mElementClass;
        private long mRowId;

        /**
         * Class.forName runs for the resource type and, when present, the element type;
         * ClassNotFoundException reaches loadExpiredItems, which logs the row and drops it.
         */
        public ExpiredItem(long rowID, String uri, String etag, String className, int evictionPolicy, int expirationPolicy, int expireAfter, String elementType) throws ClassNotFoundException {
            mRowId = rowID;
            setUri(uri);
            setETag(etag);
            mClass = Class.forName(className);
            setEvictionPolicy(evictionPolicy);
            setExpirationPolicy(expirationPolicy);
            setExpireAfter(expireAfter);
            if (elementType != null) {
                mElementClass = Class.forName(elementType);
            }
        }

        public Class getClassType() {
            return mClass;
        }

        /**
         * Starts from SyncPolicy.fetchFromServicePolicy() and overwrites the eviction, expiration
         * and expire-after values with the ones stored on this row.
         */
        public SyncPolicy getPolicy() {
            SyncPolicy policy = SyncPolicy.fetchFromServicePolicy();
            policy.setEvictionPolicy(getEvictionPolicy());
            policy.setExpirationPolicy(getExpirationPolicy());
            policy.setExpireAfter(getExpireAfter());
            return policy;
        }

        /**
         * The row's Pid, to pass back as startRowId for the next page.
         */
        public long getRowId() {
            return mRowId;
        }

        @Override
        public InputStream getDataStream() {
            throw new IllegalStateException();
        }

        public Class getElementClass() {
            return mElementClass;
        }
    }

    /**
     * Maps a Java property type to a SQL column type. Strings and Dates become TEXT, ints and
     * booleans INTEGER, and longs NUMERIC, and any other type falls back to TEXT. For example, a
     * Long property gets a NUMERIC column.
     */
    private String getDatabaseTypeForClass(Class javaType) {
        String typeName = "TEXT";

        if (javaType == String.class) {
            typeName = "TEXT";
        } else if (javaType == int.class || javaType == Integer.class) {
            typeName = "INTEGER";
        } else if (javaType == java.lang.Long.class || javaType == long.class) {
            typeName = "NUMERIC";
        } else if (javaType == java.lang.Boolean.class || javaType == boolean.class) {
            typeName = "INTEGER";
        } else if (javaType == Date.class) {
            typeName = "TEXT";
        }

        return typeName;
    }

    /**
     * Reads the ResourceFile row by hashed URI and fills every ResourceFile property; the query is
     * cached in readQueries under the key ResourceFile. Returns null when the row is missing.
     */
    public ResourceFile readFileResource(String uri) throws Exception {

        StoreCursor cursor;
        String name;

        Class resourceClass = ResourceFile.class;
        String className = resourceClass.getName().substring(resourceClass.getPackage().getName().length() + 1);

        if (readQueries.containsKey(className) == false) {
            readQueries.put(className, "SELECT * FROM " + FileResourceTableName + " WHERE Pid=?");
        }

        String pid = String.valueOf(StringToIntegerVal(uri));
        cursor = executeRead((String) readQueries.get(className), new String[] { pid });

        if (cursor != null && cursor.moveNext()) {
            HashMap propertyValues = new HashMap();
            HashMap properties = StorageResourceHelper.getResourceProperties(resourceClass);
            Iterator nameIter = properties.keySet().iterator();
            while (nameIter.hasNext()) {
                name = (String) nameIter.next();
                StorageResourceHelper.ResourceProperty property = (StorageResourceHelper.ResourceProperty) properties.get(name);
                propertyValues.put(name, cursor.getValue(name, property.Type));
            }

            return ((ResourceFile) StorageResourceHelper.createResourceWithValues(resourceClass, propertyValues));
        }

        return null;
    }

    /**
     * Builds the INSERT once from the first file's value map, keeping ResourceFile and
     * SyncResource properties, then binds Pid first and the values in the stored name order.
     * Unlike the object and collection writes, it notifies no observer.
     */
    public void createFileResource(ResourceFile object) throws Exception {

        String name;
        HashMap params = StorageResourceHelper.getResourceValues(object);

        if (createQueries.containsKey(FileResourceTableName) == false) {
            String insertResourceFile = "INSERT INTO " + FileResourceTableName + "(Pid,";
            String insertRFParam = " VALUES(?,";

            ArrayList paramNamesResourceFile = new ArrayList();

            Iterator nameIter = params.keySet().iterator();
            while (nameIter.hasNext()) {
                name = (String) nameIter.next();
                if (isResourceFileProperty(name)) {
                    insertResourceFile = insertResourceFile + name + ", ";
                    insertRFParam = insertRFParam + "?,";
                    paramNamesResourceFile.add(name);
                }
            }

            if (insertResourceFile.endsWith(", "))
                insertResourceFile = insertResourceFile.substring(0, insertResourceFile.length() - 2);

            if (insertRFParam.endsWith(","))
                insertRFParam = insertRFParam.substring(0, insertRFParam.length() - 1);

            insertResourceFile = insertResourceFile + ")" + insertRFParam + ");";

            createQueries.put(FileResourceTableName, insertResourceFile);
            createQueriesParamNames.put(FileResourceTableName, paramNamesResourceFile);
        }

        ArrayList paramNamesResourceFile = (ArrayList) createQueriesParamNames.get(FileResourceTableName);
        ArrayList paramsResourceFile = new ArrayList(paramNamesResourceFile.size());

        paramsResourceFile.add(String.valueOf(StringToIntegerVal(object.getUri())));

        for (int i = 0; i < paramNamesResourceFile.size(); i++) {
            paramsResourceFile.add(params.get((String) paramNamesResourceFile.get(i)));
        }
        executeUpdates(new String[] { createQueries.get(FileResourceTableName).toString() }, new Object[] { paramsResourceFile.toArray() });
    }

    /**
     * Updates the ResourceFile row by hashed URI, leaving Uri out of SET; the Pid is appended last
     * for the WHERE placeholder. No observer is notified.
     */
    public void updateFileResource(ResourceFile object) throws Exception {

        String name;
        HashMap params = StorageResourceHelper.getResourceValues(object);

        if (updateQueries.containsKey(FileResourceTableName) == false) {
            String updateResourceFile = "UPDATE " + FileResourceTableName + " SET ";
            ArrayList paramNamesResourceFile = new ArrayList();

            Iterator nameIter = params.keySet().iterator();
            while (nameIter.hasNext()) {
                name = (String) nameIter.next();
                if (name.equalsIgnoreCase("Uri"))
                    continue;
                if (isResourceFileProperty(name)) {
                    updateResourceFile = updateResourceFile + name + "=?, ";
                    paramNamesResourceFile.add(name);
                }
            }

            if (updateResourceFile.endsWith(", "))
                updateResourceFile = updateResourceFile.substring(0, updateResourceFile.length() - 2);

            updateResourceFile = updateResourceFile + " WHERE Pid = ?;";

            updateQueries.put(FileResourceTableName, updateResourceFile);
            updateQueriesParamNames.put(FileResourceTableName, paramNamesResourceFile);
        }

        ArrayList paramNamesResourceFile = (ArrayList) updateQueriesParamNames.get(FileResourceTableName);
        ArrayList paramsResourceFile = new ArrayList(params.size());

        for (int i = 0; i < paramNamesResourceFile.size(); i++) {
            paramsResourceFile.add(params.get((String) paramNamesResourceFile.get(i)));
        }

        paramsResourceFile.add(String.valueOf(StringToIntegerVal(object.getUri())));

        executeUpdates(new String[] { updateQueries.get(FileResourceTableName).toString() }, new Object[] { paramsResourceFile.toArray() });
    }

    private String deleteFileQuery = null;

    /**
     * Deletes only the database row for the hashed URI; this method does not touch the file at its
     * FilePath, and no observer is notified.
     */
    public void deleteFileResource(String uri) throws Exception {

        if (deleteFileQuery == null) {
            deleteFileQuery = "DELETE FROM " + FileResourceTableName + " WHERE Pid=?;";
        }

        String pid = String.valueOf(StringToIntegerVal(uri));

        executeUpdates(new String[] { deleteFileQuery }, new Object[] { new Object[] { pid } });
    }

    /**
     * Returns the FilePath of every ResourceFile row in a fresh array, empty when there are none.
     * Null column values come through as null entries.
     */
    public String[] getAllFilePaths() throws Exception {
        StoreCursor cursor;

        Class resourceClass = ResourceFile.class;
        String className = resourceClass.getName().substring(resourceClass.getPackage().getName().length() + 1);

        // The distinct key keeps this query apart from the read-by-Pid query that readFileResource
        // caches under ResourceFile.
        if (readQueries.containsKey(className + "_all_paths") == false) {
            readQueries.put(className + "_all_paths", "SELECT FilePath FROM " + FileResourceTableName);
        }

        cursor = executeRead((String) readQueries.get(className + "_all_paths"), new String[] {});
        ArrayList list = new ArrayList();
        while (cursor != null && cursor.moveNext()) {
            String path = (String) cursor.getValue("FilePath", String.class);
            list.add(path);
        }
        int count = list.size();
        String[] array = new String[count];
        for (int i = 0; i < count; i++) {
            array[i] = (String) list.get(i);
        }
        return array;
    }

    /**
     * Depth-first: children are removed before their directory, because File.delete does not
     * remove a directory that still has entries. A path that does not exist is left alone, and
     * failed deletes are ignored.
     */
    protected void recursiveDeleteDirectory(File file) {

        if (!file.exists())
            return;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int index = 0; index < files.length; index++) {
                recursiveDeleteDirectory(files[index]);
            }
        }
        file.delete();

    }

    /**
     * Makes sure the database folder exists, then overwrites the version file with
     * DATABASE_VERSION as decimal text. The writer is closed in finally, even when the write
     * fails.
     */
    protected void setDbUserVersion(int ver) throws Exception {

        // Prepare the full file path
        String path = getDBFolderPath();
        File file = new File(path);
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        path = path + "/" + DATABASE_VERSION_FILE;

        // FileWriter without append truncates the file, so the file always holds just one number.
        Writer output = new BufferedWriter(new FileWriter(path));
        try {
            output.write(String.valueOf(DATABASE_VERSION));
        } finally {
            output.close();
        }
    }

    /**
     * Returns 0 when the version file does not exist. It returns -1 when the file is empty,
     * unreadable or not a number, or when anything else fails, and otherwise returns the parsed
     * first line. For example, "10" gives 10 and "abc" gives -1.
     */
    protected int getDbUserVersion() {
        int vnumber = 0;
        try {
            String path = getDBFolderPath();
            path = path + "/" + DATABASE_VERSION_FILE;

            File file = new File(path);
            if (!file.exists())
                vnumber = 0;
            else {
                String buf = null;
                try {
                    BufferedReader input = new BufferedReader(new FileReader(path));
                    try {
                        buf = input.readLine();
                    } finally {
                        input.close();
                    }
                } catch (IOException ex) {
                    // After a read error buf stays null, so the method goes on to return -1.
                    ex.printStackTrace();
                }

                if (buf != null)
                    vnumber = Integer.parseInt(buf.toString());
                else
                    vnumber = -1;
            }
        } catch (Exception ex) {
            vnumber = -1;
            if (Logger.isLoaggable(Logger.DEBUG)) {
                Logger.debug(TAG, "Error while parsing db version:" + ex.getMessage());
            }
        }

        return vnumber;
    }

    /**
     * Seconds added to the expiry cutoff in loadExpiredItems. A positive value makes rows count as
     * due that many seconds early.
     */
    public void setTimeShift(int timeShift) {
        this.timeShift = timeShift;
    }


    /**
     * Values for the State column; the expiry queries pick only rows whose state is 0, the normal
     * state.
     */
    public static int ObjectStateNormal = 0;
    public static int ObjectStateOffline = 1;

    /**
     * Notified only after executeUpdates returns, so a failed write never reaches observers.
     */
    private final SyncStoreObservable mSyncStoreObservable = new SyncStoreObservable();

    /**
     * Overwrites the static reference, so the most recently built store becomes the lock for the
     * generation counter.
     */
    public SyncStore() {
        syncStore = this;

    }

    public void addObserver(SyncStoreObserver syncObserver) {
        mSyncStoreObservable.addObserver(syncObserver);
    }

    public void deleteObserver(SyncStoreObserver syncObserver) {
        mSyncStoreObservable.deleteObserver(syncObserver);
    }

    /**
     * Collection URI used when callers leave it out; deleteResourceObject also puts it in place of
     * null.
     */
    private String DefaultCollectionUri = "";

    /**
     * Builds the app folder plus SyncCache/, adds name/version/ from getMBEName and getMBEVersion
     * when isInMCSMode is true, and ends with SCFileStorage. The trailing-slash check avoids a
     * double slash: both /app and /app/ give /app/SyncCache/SCFileStorage.
     */
    private String getInternalFileFolderPath() {
        String file_path = "";
        if (Platform.getInstance().getAppFolderPath().endsWith("/")) {
            file_path = Platform.getInstance().getAppFolderPath() + "SyncCache" + "/";
        } else {
            file_path = Platform.getInstance().getAppFolderPath() + "/" + "SyncCache" + "/";
        }

        if (Platform.getInstance().isInMCSMode()) {
            file_path += Platform.getInstance().getMBEName() + "/" + Platform.getInstance().getMBEVersion() + "/";
        }

        file_path += INTERNAL_FILE_FOLDER;

        return file_path;
    }

    /**
     * App folder plus /SyncCache, with /name/version added when isInMCSMode is true; for example,
     * /app gives /app/SyncCache. There is no trailing-slash check, so an app folder ending in /
     * produces a double slash.
     */
    private String getDBFolderPath() {
        String path = Platform.getInstance().getAppFolderPath() + "/" + INTERNAL_DATABASE_FOLDER;

        if (Platform.getInstance().isInMCSMode()) {
            path = path + "/" + Platform.getInstance().getMBEName() + "/" + Platform.getInstance().getMBEVersion();
        }
        return path;
    }

}
