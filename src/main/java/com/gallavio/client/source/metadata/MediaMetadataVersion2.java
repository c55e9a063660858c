/*
 * Defines the schema of two media metadata tables, one for tracked items and one for excluded
 * items, which share the same column layout, and upgrades stored tables to that schema. Column
 * names, types and constraints are kept in parallel array groups (base, version 1, version 2).
 * getColNames, getColTypes and getColConstraints join these groups in the same order, placing
 * optional subclass extras right after the base group. The constructor builds both tables at once.
 * upgradeMetadata then moves a stored version forward one step at a time: it first adds the
 * version 1 columns and moves remote URLs out of local path fields, then adds the version 2 parent
 * folder column.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * This is the definition of the metadata version used to keep track of the local items structure.
 */
public class MediaMetadataVersion2 {


    /**
     * Current schema version; it holds the same value as MEDIA_METADATA_VERSION_2, which
     * upgradeMetadata treats as already up to date.
     */
    public static final String MEDIA_METADATA_VERSION = "2";
    /**
     * Stored version strings understood by upgradeMetadata; a null stored version is handled the
     * same way as version 0.
     */
    public static final String MEDIA_METADATA_VERSION_0 = "0";
    public static final String MEDIA_METADATA_VERSION_1 = "1";
    public static final String MEDIA_METADATA_VERSION_2 = "2";

    /**
     * Base column names; each name's index in META_DATA_COL_NAMES must match the entry at the same
     * index in META_DATA_COL_TYPES and META_DATA_COL_CONSTRAINTS.
     */
    public static final String METADATA_ID                      = "id";
    public static final String METADATA_NAME                    = "name";
    public static final String METADATA_THUMBNAIL_PATH          = "thumbnail_path";
    public static final String METADATA_PREVIEW_PATH = "preview_path";
    public static final String METADATA_ITEM_PATH               = "item_path";
    public static final String METADATA_ORDER_DATE              = "order_date";
    public static final String METADATA_LAST_MODIFIED_DATE      = "last_modified";
    public static final String METADATA_SYNCHRONIZED            = "synchronized";
    public static final String METADATA_DELETED                 = "deleted";
    public static final String METADATA_DIRTY_CONTENT           = "dirty_content";
    public static final String METADATA_DIRTY                   = "dirty";
    public static final String METADATA_SIZE                    = "size";
    public static final String METADATA_GUID                    = "guid";
    public static final String METADATA_MIME                    = "mime";
    public static final String METADATA_ITEM_REMOTE_URL         = "item_remote_url";
    public static final String METADATA_UPLOAD_CONTENT_STATUS   = "upload_content_status";
    public static final String METADATA_IGNORE_PREVIEW   = "ignore_preview";
    public static final String METADATA_REMOTE_CRC              = "remote_crc";
    public static final String METADATA_UPLOAD_PERMANENT_ERRORS = "upload_permanent_errors";
    public static final String METADATA_ITEM_BLACK_LISTED       = "blacklisted";
    public static final String METADATA_SYNC_STATUS             = "sync_status";
    public static final String METADATA_EXPORTED                = "exported";

    // Metadata version 1 columns
    public static final String METADATA_ITEM_ETAG               = "item_etag";
    /**
     * These version 1 columns are added to older tables by migrateMetadataFromVersion0ToVersion1,
     * with the same types as in META_DATA_COL_TYPES_VERSION_1.
     */
    public static final String METADATA_ITEM_REMOTE_DIRTY       = "item_remote_dirty";
    public static final String METADATA_THUMBNAIL_REMOTE_URL    = "thumbnail_remote_url";
    public static final String METADATA_THUMBNAIL_ETAG          = "thumbnail_etag";
    public static final String METADATA_THUMBNAIL_REMOTE_DIRTY  = "thumbnail_remote_dirty";
    public static final String METADATA_PREVIEW_REMOTE_URL = "preview_remote_url";
    public static final String METADATA_PREVIEW_ETAG = "preview_etag";
    public static final String METADATA_PREVIEW_REMOTE_DIRTY = "preview_remote_dirty";

    // Metadata version 2 columns
    public static final String METADATA_PARENT_FOLDER_ID        = "parent_folder_id";


    /**
     * Upload status values, kept as longs; 0 to 4 describe how far an upload has progressed.
     */
    public static final long ITEM_NOT_UPLOADED         = 0;
    public static final long ITEM_PARTIALLY_UPLOADED   = 1;
    public static final long ITEM_COMPLETELY_UPLOADED  = 2;
    public static final long ITEM_UPLOAD_PENDING       = 3;
    public static final long ITEM_NOT_YET_VALIDATED    = 4;

    /**
     * sapiErrorCodeToUploadStatus maps error codes onto ITEM_ILLICIT and ITEM_INFECTED from this
     * group, and onto ITEM_NOT_YET_VALIDATED from the group above.
     */
    public static final long ITEM_ILLICIT              = 5;
    public static final long ITEM_COPYRIGHTED          = 6;
    public static final long ITEM_INFECTED             = 7;

    private static final String TAG_LOG = MediaMetadataVersion2.class.getSimpleName();
    
    /**
     * Base group of 22 names; this order is the column order of a newly created table, so adding
     * or moving a name means moving the matching type and constraint entries too.
     */
    private static final String[] META_DATA_COL_NAMES = {
        METADATA_ID, METADATA_NAME, METADATA_THUMBNAIL_PATH, METADATA_PREVIEW_PATH,
        METADATA_ITEM_PATH, METADATA_ORDER_DATE, METADATA_LAST_MODIFIED_DATE,
        METADATA_SYNCHRONIZED, METADATA_DELETED, METADATA_DIRTY, METADATA_DIRTY_CONTENT,
        METADATA_SIZE, METADATA_GUID, METADATA_MIME, METADATA_ITEM_REMOTE_URL,
        METADATA_UPLOAD_CONTENT_STATUS, METADATA_IGNORE_PREVIEW, METADATA_REMOTE_CRC,
        METADATA_UPLOAD_PERMANENT_ERRORS, METADATA_ITEM_BLACK_LISTED,
        METADATA_SYNC_STATUS, METADATA_EXPORTED
    };

    /**
     * Eight version 1 names, in the same order as their types and constraints below.
     */
    private static final String[] META_DATA_COL_NAMES_VERSION_1 = {
            METADATA_ITEM_ETAG, METADATA_ITEM_REMOTE_DIRTY,
            METADATA_THUMBNAIL_REMOTE_URL, METADATA_THUMBNAIL_ETAG, METADATA_THUMBNAIL_REMOTE_DIRTY,
            METADATA_PREVIEW_REMOTE_URL, METADATA_PREVIEW_ETAG, METADATA_PREVIEW_REMOTE_DIRTY,
    };

    private static final String[] META_DATA_COL_NAMES_VERSION_2 = {
            METADATA_PARENT_FOLDER_ID
    };

    /**
     * Types parallel to META_DATA_COL_NAMES, position by position: id is INT_TYPE, name is
     * STRING_TYPE, and so on for all 22 entries.
     */
    private static final int[] META_DATA_COL_TYPES = {        
        Table.INT_TYPE, Table.STRING_TYPE, Table.STRING_TYPE, Table.STRING_TYPE,
        Table.STRING_TYPE, Table.INT_TYPE, Table.INT_TYPE,
        Table.INT_TYPE, Table.INT_TYPE, Table.INT_TYPE, Table.INT_TYPE,
        Table.INT_TYPE, Table.STRING_TYPE, Table.STRING_TYPE, Table.STRING_TYPE,
        Table.INT_TYPE, Table.INT_TYPE, Table.STRING_TYPE,
        Table.INT_TYPE, Table.INT_TYPE,
        Table.INT_TYPE, Table.STRING_TYPE
    };

    /**
     * The STRING_TYPE entries match the "text" type used when these columns are added by
     * migration, and the three INT_TYPE dirty flags match "integer".
     */
    private static final int[] META_DATA_COL_TYPES_VERSION_1 = {
            Table.STRING_TYPE, Table.INT_TYPE,
            Table.STRING_TYPE, Table.STRING_TYPE, Table.INT_TYPE,
            Table.STRING_TYPE, Table.STRING_TYPE, Table.INT_TYPE,
    };

    /**
     * Matches the "integer" type given when parent_folder_id is added by migration.
     */
    private static final int[] META_DATA_COL_TYPES_VERSION_2 = {
            Table.INT_TYPE
    };


    /**
     * Constraints parallel to META_DATA_COL_NAMES; the only entry that is not NO_CONSTRAINT is the
     * sixth, which lines up with order_date.
     */
    protected static final int[] META_DATA_COL_CONSTRAINTS = {        
        Table.NO_CONSTRAINT, Table.NO_CONSTRAINT, Table.NO_CONSTRAINT, Table.NO_CONSTRAINT,
        Table.NO_CONSTRAINT, 1, Table.NO_CONSTRAINT,
        Table.NO_CONSTRAINT, Table.NO_CONSTRAINT, Table.NO_CONSTRAINT, Table.NO_CONSTRAINT,
        Table.NO_CONSTRAINT, Table.NO_CONSTRAINT, Table.NO_CONSTRAINT, Table.NO_CONSTRAINT,
        Table.NO_CONSTRAINT, Table.NO_CONSTRAINT, Table.NO_CONSTRAINT,
        Table.NO_CONSTRAINT, Table.NO_CONSTRAINT,
        Table.NO_CONSTRAINT, Table.NO_CONSTRAINT
    };

    /**
     * Every version 1 and version 2 column is created with NO_CONSTRAINT.
     */
    private static final int[] META_DATA_COL_CONSTRAINTS_VERSION_1 = {
            Table.NO_CONSTRAINT, Table.NO_CONSTRAINT,
            Table.NO_CONSTRAINT, Table.NO_CONSTRAINT, Table.NO_CONSTRAINT,
            Table.NO_CONSTRAINT, Table.NO_CONSTRAINT, Table.NO_CONSTRAINT
    };

    private static final int[] META_DATA_COL_CONSTRAINTS_VERSION_2 = {
            Table.NO_CONSTRAINT
    };

    /**
     * Both fields are set by createTables during construction, and the getters return whatever it
     * stored.
     */
    private SQLTable metadataTable = null;
    private SQLTable excludedMetadataTable = null;

    /**
     * Creates both table objects right away, so upgradeMetadata and the getters can use them as
     * soon as construction ends.
     */
    public MediaMetadataVersion2(String containerName) {
        createTables(containerName);
    }

    /**
     * Runs from the constructor, so a subclass override of this method or of the getExtra methods
     * runs before that subclass's own field initializers, and must not depend on them. For a
     * container named "photos" the tables are "photos_metadata" and "photos_excluded_metadata".
     * Both are built from the same three arrays, so their columns are identical.
     */
    protected void createTables(String containerName) {
        metadataTable = (SQLTable)PlatformFactory.createTable(
                containerName + "_metadata",
                getColNames(), getColTypes(), getColConstraints(), 0, true
                );
        // The same structure of the metadata table is used to keep track of "excluded" items
        excludedMetadataTable = (SQLTable)PlatformFactory.createTable(
                containerName + "_excluded_metadata",
                getColNames(), getColTypes(), getColConstraints(), 0, true
                );
    }

    /**
     * Joins base, extra, version 1 and version 2 names in that order; the types and constraints
     * getters use the same order, so index i in all three arrays describes one column. With no
     * extras this gives 22 + 8 + 1 = 31 names.
     */
    protected String[] getColNames() {
        return join(META_DATA_COL_NAMES, getExtraColNames(),
                META_DATA_COL_NAMES_VERSION_1,
                META_DATA_COL_NAMES_VERSION_2);
    }

    protected int[] getColTypes() {
        return join(META_DATA_COL_TYPES, getExtraColTypes(),
                META_DATA_COL_TYPES_VERSION_1,
                META_DATA_COL_TYPES_VERSION_2);
    }

    protected int[] getColConstraints() {
        return join(META_DATA_COL_CONSTRAINTS, getExtraColConstraints(),
                META_DATA_COL_CONSTRAINTS_VERSION_1,
                META_DATA_COL_CONSTRAINTS_VERSION_2);
    }

    /**
     * @return the items metadata table
     */
    public SQLTable getMetadataTable() {
        return metadataTable;
    }

    /**
     * @return the excluded items metadata table
     */
    public SQLTable getExcludedMetadataTable() {
        return excludedMetadataTable;
    }

    /**
     * Sums the lengths of the non-null arrays first so the list is sized once, then copies each
     * array in argument order. Null arguments are skipped, which is how the default null extras
     * add no columns. For inputs of 22 names, null, 8 and 1 it returns 31 names.
     */
    private String[] join(String[] ... arrays) {
        int totalSize = 0;
        for (String[] s : arrays) {
            if (s != null) {
                totalSize += s.length;
            }
        }

        ArrayList<String> tempList = new ArrayList<String>(totalSize);

        for (String[] s : arrays) {
            if (s != null) {
                tempList.addAll(Arrays.asList(s));
            }
        }

        // The passed array has exactly totalSize slots, so toArray fills it and returns that same
        // array.
        return tempList.toArray(new String[totalSize]);
    }

    /**
     * Same merge as the String version, but it copies int values one by one; last is the next free
     * index and ends equal to totalSize.
     */
    private int[] join(int[] ... arrays) {
        int totalSize = 0;
        for (int[] a : arrays) {
            if (a != null) {
                totalSize += a.length;
            }
        }

        int[] result = new int[totalSize];
        int last = 0;

        for (int[] a : arrays) {
            if (a != null) {
                for (int i : a) {
                    result[last] = i;
                    last++;
                }
            }
        }

        return result;
    }

    /**
     * Returns true for null, "0" and "1", the versions upgradeMetadata can migrate from. It
     * returns false for "2", which needs no upgrade, and for any other string.
     */
    public static boolean handlesUpgradeFromMetadataVersion(String fromVersion) {
        if (fromVersion == null) {
            return true;
        }

        if (MediaMetadataVersion2.MEDIA_METADATA_VERSION_0.equals(fromVersion) ||
                MediaMetadataVersion2.MEDIA_METADATA_VERSION_1.equals(fromVersion)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the migration steps in sequence, with each step moving fromVersion forward so the next
     * check picks it up. "0" runs the 0-to-1 step, becomes "1", then runs the 1-to-2 step; "1"
     * runs only the second step. An unknown version such as "3" matches no branch, so nothing
     * changes and nothing is logged.
     */
    public void upgradeMetadata(String fromVersion) {
        if (MEDIA_METADATA_VERSION_2.equals(fromVersion)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No need to upgrade metadata schema");
            }
            return;
        }

        if (fromVersion == null ||
                MediaMetadataVersion2.MEDIA_METADATA_VERSION_0.equals(fromVersion)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Migrating metadata from version " +
                        fromVersion + " to version " + MEDIA_METADATA_VERSION_1);
            }
            // Reassigned so the next check runs the 1-to-2 step even if this step only logged
            // failures, since the migration methods catch their own exceptions.
            fromVersion = MEDIA_METADATA_VERSION_1;
            migrateMetadataFromVersion0ToVersion1();
        }

        if (MediaMetadataVersion2.MEDIA_METADATA_VERSION_1.equals(fromVersion)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Migrating metadata from version " +
                        fromVersion + " to version " + MEDIA_METADATA_VERSION_2);
            }
            migrateMetadataFromVersion1ToVersion2();
        }
    }

    /**
     * This method handles the migration of the media metadata table. </br>
     * The following steps are performed: </br>
     * <li>
     *     Migrate the metadata schema: add columns introduced in version 1
     * </li>
     * <li>
     *     Migrate the metadata data: for each item in metadata table (i.e. normal items and and
     *     excluded items)
     *     <ul>
     *         <li>
     *         Clear item_path when it is a remote url. </li>
     *         <li>
     *         Check thumbnail_path and preview_path to identify remote urls stored by older
     *         versions. In this case, store the url into thumbnail_remote_url /
     *         preview_remote_url and clear the local path. </li>
     *     </ul>
     * </li>
     */
    private void migrateMetadataFromVersion0ToVersion1() {
        // Both tables share the same layout, so each one gets the same schema and data changes.
        migrateMetadataFromVersion0ToVersion1(getMetadataTable());
        migrateMetadataFromVersion0ToVersion1(getExcludedMetadataTable());
    }

    private void migrateMetadataFromVersion1ToVersion2() {
        migrateMetadataFromVersion1ToVersion2(getMetadataTable());
        migrateMetadataFromVersion1ToVersion2(getExcludedMetadataTable());
    }

    /**
     * Step 1 adds the eight version 1 columns inside one transaction, and step 2 rewrites existing
     * rows. Step 2 runs even if step 1 threw; its lookup of the new URL columns may then throw,
     * and its own catch logs that.
     */
    private void migrateMetadataFromVersion0ToVersion1(SQLTable table) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateMetadataFromVersion0ToVersion1: " + table.getName());
        }

        try {
            /*
             *  Step 1
             */
            table.open();
            table.beginTransaction();

            // Each addColumn call catches and logs its own failure, so one column that cannot be
            // added does not stop the rest, and setTransactionSuccessful is still reached.
            addColumn(table, METADATA_ITEM_ETAG, "text");
            addColumn(table, METADATA_ITEM_REMOTE_DIRTY, "integer");

            addColumn(table, METADATA_THUMBNAIL_REMOTE_URL, "text");
            addColumn(table, METADATA_THUMBNAIL_ETAG, "text");
            addColumn(table, METADATA_THUMBNAIL_REMOTE_DIRTY, "integer");

            addColumn(table, METADATA_PREVIEW_REMOTE_URL, "text");
            addColumn(table, METADATA_PREVIEW_ETAG, "text");
            addColumn(table, METADATA_PREVIEW_REMOTE_DIRTY, "integer");

            table.setTransactionSuccessful();

        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot migrate metadata schema for table " + table.getName(), e);
            }
        } finally {
            try {
                // endTransaction and close share one try, so if endTransaction throws, close is
                // skipped.
                table.endTransaction();
                table.close();
            } catch (Exception e) {
            }
        }

        /*
         *  Step 2
         */
        migrateDataFromVersion0ToVersion1(table);
    }

    /**
     * Logs and swallows any failure so the caller moves on to the next column.
     */
    private void addColumn(SQLTable table, String column, String type) {
        try {
            table.addColumn(column, type);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to add column: " + column, e);
        }
    }

    /**
     * Same as above, but passes the new column's default value as a string.
     */
    private void addColumn(SQLTable table, String column, String type,
                String defaultValue) {
        try {
            table.addColumn(column, type, defaultValue);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to add column: " + column, e);
        }
    }

    /**
     * Reads every row and, for each one holding a remote URI in a local path field, builds an
     * update row under the same key. The updates are collected in bulkOperations and applied in a
     * single call after the loop.
     */
    private void migrateDataFromVersion0ToVersion1(Table table) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateDataFromVersion0ToVersion1: " + table.getName());
        }

        Vector<Table.BulkOperation> bulkOperations = new Vector<Table.BulkOperation>();
        QueryResult result = null;
        try {
            table.open();

            result = table.query();

            int colItemPath = table.getColIndexOrThrow(METADATA_ITEM_PATH);
            int colThumbnailPath = table.getColIndexOrThrow(METADATA_THUMBNAIL_PATH);
            int colPreviewPath = table.getColIndexOrThrow(METADATA_PREVIEW_PATH);
            int colThumbnailURL = table.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_URL);
            // colItemRemoteURL is the index of preview_remote_url, and itemRemoteURL below is read
            // from preview_path.
            int colItemRemoteURL = table.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_URL);

            while (result.hasMoreElements()) {

                Tuple originalRow = result.nextElement();
                String itemKey = originalRow.getKey();
                // The update row has the original key, and only the fields found to hold remote
                // URIs are set on it.
                Tuple row = table.createNewRow(itemKey);

                boolean updateRow = false;

                String itemURL = originalRow.getStringFieldOrNullIfUndefined(colItemPath);
                String thumbnailURL = originalRow.getStringFieldOrNullIfUndefined(colThumbnailPath);
                String itemRemoteURL = originalRow.getStringFieldOrNullIfUndefined(colPreviewPath);

                // A remote item_path is replaced with the empty string, and the URL is not kept
                // anywhere.
                if (MediaMetadataUtils.isRemoteURI(itemURL)) {
                    // It's not possible that the item_path could be a remote url
                    row.setField(colItemPath, "");
                    updateRow = true;
                }

                // A remote thumbnail_path is copied into thumbnail_remote_url and the local path
                // is set to ""; preview_path gets the same treatment below with
                // preview_remote_url.
                if (MediaMetadataUtils.isRemoteURI(thumbnailURL)) {
                    row.setField(colThumbnailPath, "");
                    row.setField(colThumbnailURL, thumbnailURL);
                    updateRow = true;
                }

                if (MediaMetadataUtils.isRemoteURI(itemRemoteURL)) {
                    row.setField(colPreviewPath, "");
                    row.setField(colItemRemoteURL, itemRemoteURL);
                    updateRow = true;
                }

                // Rows with no remote URI are not queued, so an empty table, or one with only
                // local paths, makes no bulk call.
                if (updateRow) {
                    // Operation type 1: update
                    bulkOperations.addElement(table.new BulkOperation(Table.BulkOperation.UPDATE, row));
                }

            }

            int l = bulkOperations.size();
            if (l > 0) {
                try {
                    // A failure here is only logged, and rows already read are not retried.
                    table.bulkOperations(bulkOperations);
                } catch (Exception e) {
                    if (Log.isLoggable(Log.ERROR)) {
                        Log.error(TAG_LOG, "Cannot migrate data for table " + table.getName(), e);
                    }
                }
            }
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot migrate data for for table " + table.getName(), e);
            }
        } finally {
            try {
                // The table is closed before the query result. Each close has its own try, so one
                // failure does not skip the other. result is null-checked because open or query
                // may throw before it is set.
                table.close();
            } catch (Exception e) {}

            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Schema change only: parent_folder_id is added as an integer column with default -1, and no
     * rows are rewritten here.
     */
    private void migrateMetadataFromVersion1ToVersion2(SQLTable table) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "migrateMetadataFromVersion1ToVersion2: " + table.getName());
        }

        try {
            /*
             *  Step 1
             */
            table.open();
            table.beginTransaction();

            addColumn(
                    table, METADATA_PARENT_FOLDER_ID, "integer",
                    String.valueOf(-1L)
                    );

            table.setTransactionSuccessful();

        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot migrate metadata schema for table " + table.getName(), e);
            }
        } finally {
            try {
                table.endTransaction();
                table.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The extra hooks return null by default, and join skips nulls. A subclass that returns extras
     * must give the same number of names, types and constraints in the same order, because they
     * sit between the base and version 1 groups.
     */
    protected int[] getExtraColConstraints() {
        return null;
    }

    protected String[] getExtraColNames() {
        return null;
    }

    protected int[] getExtraColTypes() {
        return null;
    }

    /**
     * Maps three error code strings to upload status values: ITEM_ILLICIT, ITEM_NOT_YET_VALIDATED
     * and ITEM_INFECTED. Looking up a code that is not in the map returns null.
     */
    private static final HashMap<String, Long> sapiErrorCodeToUploadStatus;

    static {
        sapiErrorCodeToUploadStatus = new HashMap<String, Long>();
        sapiErrorCodeToUploadStatus.put("MED-1016", ITEM_ILLICIT);
        sapiErrorCodeToUploadStatus.put("MED-1017", ITEM_NOT_YET_VALIDATED);
        sapiErrorCodeToUploadStatus.put("MED-1021", ITEM_INFECTED);
    }
}
