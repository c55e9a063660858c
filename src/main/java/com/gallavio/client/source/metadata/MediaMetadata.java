/*
 * Keeps per-source media metadata in two SQL tables built from one column schema: a main table and
 * an excluded-items table, both named from the source tag. The schema is a 31-column base list
 * followed by the single columns added in versions 4 and 6 to 10, with a parallel type array; both
 * are concatenated by join, which skips versions that add nothing. The constructor creates both
 * tables first and then the guid and name/size indexes on the main table. upgradeMetadata takes a
 * stored version string and runs each later migration step in ascending order up to version 10.
 * Rows from version 2 tables are copied column by column, while later steps only add a column to
 * both tables.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.client.source.FolderChildren;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Exposes the main metadata table as the FolderChildren table, using the id, guid and parent
 * folder id columns; the excluded table is not exposed through that interface.
 */
public class MediaMetadata implements FolderChildren {

    private static final String TAG_LOG = "MediaMetadata";

    /**
     * Upload-state codes, each a distinct long from 0 to 9.
     */
    public static final long ITEM_NOT_UPLOADED                      = 0;
    public static final long ITEM_PARTIALLY_UPLOADED                = 1;
    public static final long ITEM_COMPLETELY_UPLOADED               = 2;
    public static final long ITEM_UPLOAD_PENDING                    = 3;
    public static final long ITEM_NOT_YET_VALIDATED                 = 4;
    public static final long ITEM_ILLICIT                           = 5;
    public static final long ITEM_COPYRIGHTED                       = 6;
    public static final long ITEM_INFECTED                          = 7;
    public static final long ITEM_ASYNC_UPLOAD_IN_PROGRESS          = 8;
    public static final long ITEM_ASYNC_UPLOAD_FAILED               = 9;

    /**
     * These strings are the real SQL column names: they build the schema arrays, are looked up
     * with getColIndexOrThrow during migration, and guid, name and size are also spelled literally
     * in the index SQL in createIndexes.
     */
    public static final String METADATA_ID = "id";
    public static final String METADATA_PARENT_FOLDER_ID = "parent_folder_id";
    public static final String METADATA_NAME = "name";
    public static final String METADATA_ITEM_PATH = "item_path";
    public static final String METADATA_ITEM_REMOTE_URL = "item_remote_url";
    public static final String METADATA_ITEM_ETAG = "item_etag";
    public static final String METADATA_ITEM_REMOTE_DIRTY = "item_remote_dirty";
    public static final String METADATA_THUMBNAIL_PATH = "thumbnail_path";
    public static final String METADATA_THUMBNAIL_REMOTE_URL = "thumbnail_remote_url";
    public static final String METADATA_THUMBNAIL_ETAG = "thumbnail_etag";
    public static final String METADATA_PREVIEW_PATH = "preview_path";
    public static final String METADATA_PREVIEW_REMOTE_URL = "preview_remote_url";
    public static final String METADATA_PREVIEW_ETAG = "preview_etag";
    public static final String METADATA_CREATION_DATE = "creation_date";
    /**
     * Both last_modified and modification_date exist; the version 2 to 3 copy fills both of them,
     * and remote_last_update, from the old last_modified column.
     */
    public static final String METADATA_LAST_MODIFIED_DATE = "last_modified";
    public static final String METADATA_MODIFICATION_DATE = "modification_date";
    public static final String METADATA_REMOTE_LAST_UPDATE = "remote_last_update";
    public static final String METADATA_SYNCHRONIZED = "synchronized";
    public static final String METADATA_DELETED = "deleted";
    public static final String METADATA_DIRTY = "dirty";
    public static final String METADATA_DIRTY_CONTENT = "dirty_content";
    public static final String METADATA_SIZE = "size";
    public static final String METADATA_GUID = "guid";
    public static final String METADATA_MIME = "mime";
    public static final String METADATA_UPLOAD_CONTENT_STATUS = "upload_content_status";
    public static final String METADATA_IGNORE_PREVIEW = "ignore_preview";
    public static final String METADATA_UPLOAD_PERMANENT_ERRORS = "upload_permanent_errors";
    public static final String METADATA_SYNC_STATUS = "sync_status";
    public static final String METADATA_EXPORTED = "exported";
    public static final String METADATA_ORIGIN = "origin";
    /**
     * Still present in the base column list and in the version 2 mapping, so these columns remain
     * part of every table built here.
     */
    @Deprecated
    public static final String METADATA_THUMBNAIL_REMOTE_DIRTY = "thumbnail_remote_dirty";
    @Deprecated
    public static final String METADATA_PREVIEW_REMOTE_DIRTY = "preview_remote_dirty";
    public static final String METADATA_MEDIA_TYPE = "media_type";
    public static final String METADATA_FAVORITE = "favorite";
    public static final String METADATA_OWNER = "owner";
    public static final String METADATA_NATIVE_FOLDER_NAME = "native_folder_name";
    public static final String METADATA_UPLOADED_DATE = "uploaded";

    public static final String FILE_PROTOCOL = "file://";
    public static final String PROVIDER_PROTOCOL = "provider://";

    /**
     * upgradeMetadata tests against MEDIA_METADATA_VERSION_10 rather than this constant, so a
     * schema bump means updating both and adding a new step.
     */
    public static final String MEDIA_METADATA_VERSION = "10";

    /**
     * Version strings that upgradeMetadata steps through in ascending order.
     */
    public static final String MEDIA_METADATA_VERSION_3 = "3";
    public static final String MEDIA_METADATA_VERSION_4 = "4";
    public static final String MEDIA_METADATA_VERSION_5 = "5";
    public static final String MEDIA_METADATA_VERSION_6 = "6";
    public static final String MEDIA_METADATA_VERSION_7 = "7";
    public static final String MEDIA_METADATA_VERSION_8 = "8";
    public static final String MEDIA_METADATA_VERSION_9 = "9";
    public static final String MEDIA_METADATA_VERSION_10 = "10";

    /** Database schema of the media sources' metadata table */
    private static final String[] META_DATA_COL_NAMES = new String[] {
        METADATA_ID,
        METADATA_PARENT_FOLDER_ID,
        METADATA_NAME,
        METADATA_ITEM_PATH,
        METADATA_ITEM_REMOTE_URL,
        METADATA_ITEM_ETAG,
        METADATA_ITEM_REMOTE_DIRTY,
        METADATA_THUMBNAIL_PATH,
        METADATA_THUMBNAIL_REMOTE_URL,
        METADATA_THUMBNAIL_ETAG,
        METADATA_THUMBNAIL_REMOTE_DIRTY,
        METADATA_PREVIEW_PATH,
        METADATA_PREVIEW_REMOTE_URL,
        METADATA_PREVIEW_ETAG,
        METADATA_PREVIEW_REMOTE_DIRTY,
        METADATA_CREATION_DATE,
        METADATA_MODIFICATION_DATE,
        METADATA_LAST_MODIFIED_DATE,
        METADATA_REMOTE_LAST_UPDATE,
        METADATA_SYNCHRONIZED,
        METADATA_DELETED,
        METADATA_DIRTY,
        METADATA_DIRTY_CONTENT,
        METADATA_SIZE,
        METADATA_GUID,
        METADATA_MIME,
        METADATA_UPLOAD_CONTENT_STATUS,
        METADATA_IGNORE_PREVIEW,
        METADATA_UPLOAD_PERMANENT_ERRORS,
        METADATA_SYNC_STATUS,
        METADATA_EXPORTED
    };

    /**
     * Columns added in version 4, one per version array; each array's positions must line up with
     * its META_DATA_COL_TYPES counterpart.
     */
    private static final String[] META_DATA_COL_NAMES_4 = new String[] {
        METADATA_ORIGIN
    };

    private static final String[] META_DATA_COL_NAMES_6 = new String[] {
        METADATA_MEDIA_TYPE
    };

    private static final String[] META_DATA_COL_NAMES_7 = new String[] {
        METADATA_FAVORITE
    };

    private static final String[] META_DATA_COL_NAMES_8 = new String[] {
        METADATA_OWNER
    };

    private static final String[] META_DATA_COL_NAMES_9 = new String[] {
        METADATA_NATIVE_FOLDER_NAME
    };

    private static final String[] META_DATA_COL_NAMES_10 = new String[] {
        METADATA_UPLOADED_DATE
    };

    /**
     * Subclasses override these per-version getters to change the schema; the order in which
     * getColNames calls them fixes the column order.
     */
    protected String[] getColNamesV3() {
        return META_DATA_COL_NAMES;
    }

    protected String[] getColNamesV4() {
        return META_DATA_COL_NAMES_4;
    }

    /**
     * Version 5 adds no columns; join skips null, so this must stay paired with the null from
     * getColTypesV5.
     */
    protected String[] getColNamesV5() {
        return null;
    }

    protected String[] getColNamesV6() {
        return META_DATA_COL_NAMES_6;
    }

    protected String[] getColNamesV7() {
        return META_DATA_COL_NAMES_7;
    }

    protected String[] getColNamesV8() {
        return META_DATA_COL_NAMES_8;
    }

    /**
     * Note the lower-case v in the v9 and v10 getters: an override must use exactly this spelling
     * or it silently adds a new method instead.
     */
    protected String[] getColNamesv9() {
        return META_DATA_COL_NAMES_9;
    }


    protected String[] getColNamesv10() {
        return META_DATA_COL_NAMES_10;
    }

    /** Metadata table column types (1 for long columns, 0 for text columns) */
    private static final int[] META_DATA_COL_TYPES = new int[] {
        1,
        1,
        0,
        0,
        0,
        0,
        1,
        0,
        0,
        0,
        1,
        0,
        0,
        0,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        0,
        0,
        1,
        1,
        1,
        1,
        0,
    };

    /**
     * One type per column in META_DATA_COL_NAMES_4, where 0 means text and 1 means long.
     */
    private static final int[] META_DATA_COL_TYPES_4 = new int[] {
        0,
    };

    private static final int[] META_DATA_COL_TYPES_6 = new int[] {
        0,
    };

    /**
     * Favorite is a long column, matching the "long" type used when version 7 adds it.
     */
    private static final int[] META_DATA_COL_TYPES_7 = new int[] {
        1
    };

    private static final int[] META_DATA_COL_TYPES_8 = new int[] {
        0
    };

    private static final int[] META_DATA_COL_TYPES_9 = new int[] {
        0
    };

    /**
     * The uploaded date is a long, matching the "long" type used by the version 10 migration.
     */
    private static final int[] META_DATA_COL_TYPES_10 = new int[] {
        1
    };

    /**
     * Must return as many entries as getColNamesV3; join pairs names and types only by position,
     * so a length mismatch would shift the type of every later column.
     */
    protected int[] getColTypesV3() {
        return META_DATA_COL_TYPES;
    }

    protected int[] getColTypesV4() {
        return META_DATA_COL_TYPES_4;
    }

    protected int[] getColTypesV5() {
        return null;
    }

    protected int[] getColTypesV6() {
        return META_DATA_COL_TYPES_6;
    }


    protected int[] getColTypesV7() {
        return META_DATA_COL_TYPES_7;
    }

    protected int[] getColTypesV8() {
        return META_DATA_COL_TYPES_8;
    }

    protected int[] getColTypesv9() {
        return META_DATA_COL_TYPES_9;
    }

    protected int[] getColTypesv10() {
        return META_DATA_COL_TYPES_10;   
    }

    /**
     * Kept so createMediaMetadataVersion2 can open the version 2 tables of the same source.
     */
    protected String sourceTag;
    /**
     * Both tables are created in the constructor and are opened and closed around each use rather
     * than held open.
     */
    protected SQLTable metadataTable;
    protected SQLTable excludedMetadataTable;

    /**
     * Delegates to the tag constructor using the plugin's tag.
     */
    @Deprecated
    public MediaMetadata(SourcePlugin sourcePlugin) {
        this(sourcePlugin.getTag());
    }

    /**
     * Tables must exist before createIndexes opens metadataTable. Because createTables calls
     * overridable getters, a subclass's overrides run before the subclass's own fields are set, so
     * they should return constants.
     */
    public MediaMetadata(String sourceTag) {
        this.sourceTag = sourceTag;
        createTables(sourceTag);
        createIndexes();
    }

    /**
     * For tag "pics" this creates "pics_metadata2" and "pics_excluded_metadata2", both with the
     * same names and types from getColNames and getColTypes.
     */
    protected void createTables(String sourceTag) {
        String metadataTableName = sourceTag + "_metadata2";
        metadataTable = (SQLTable)PlatformFactory.createTable(metadataTableName,
                                                                    getColNames(),
                                                                    getColTypes(),
                                                                    0,
                                                                    true);
        String excludedLocationsTableName = sourceTag + "_excluded_metadata2";
        excludedMetadataTable = (SQLTable)PlatformFactory.createTable(excludedLocationsTableName,
                                                  getColNames(),
                                                  getColTypes(),
                                                  0,
                                                  true);
    }

    /**
     * Indexes go only on the main table. IF NOT EXISTS lets every construction rerun this. Any
     * failure is logged and swallowed, so construction finishes even without indexes, and the
     * finally closes the table even if the second statement fails.
     */
    protected void createIndexes() {
        try {
            metadataTable.open();
            try {
                // Create index on guid + name + size.
                String sql;
                sql = "CREATE INDEX IF NOT EXISTS " + metadataTable.getName() +
                      "_guid_index ON " + metadataTable.getName() + "(guid);";
                metadataTable.execSQL(sql);

                sql = "CREATE INDEX IF NOT EXISTS " + metadataTable.getName() +
                      "_name_and_size_index ON " + metadataTable.getName() +
                      "(name,size);";
                metadataTable.execSQL(sql);
            } finally {
                metadataTable.close();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to create guid index on table: "
                                            + metadataTable.getName());
        }
    }

    /**
     * Column order is the base list, then versions 4 and 6 through 10; the v5 getter contributes
     * nothing.
     */
    private final String[] getColNames() {

        return join(getColNamesV3(),
                getColNamesV4(),
                getColNamesV5(),
                getColNamesV6(),
                getColNamesV7(),
                getColNamesV8(),
                getColNamesv9(),
                getColNamesv10());

    }

    /**
     * Must call the type getters in the same order as getColNames so each type stays aligned with
     * its column.
     */
    private final int[] getColTypes() {

        return join(getColTypesV3(),
                getColTypesV4(),
                getColTypesV5(),
                getColTypesV6(),
                getColTypesV7(),
                getColTypesV8(),
                getColTypesv9(),
                getColTypesv10());
    }

    public SQLTable getMetadataTable() {
        return metadataTable;
    }

    public SQLTable getExcludedMetadataTable() {
        return excludedMetadataTable;
    }

    /**
     * Children of a folder are rows of the main metadata table.
     */
    @Override
    public Table getChildrenTable() {
        return getMetadataTable();
    }

    @Override
    public String getGuidColumn() {
        return METADATA_GUID;
    }

    @Override
    public String getChildIdColumn() {
        return METADATA_ID;
    }

    @Override
    public String getParentFolderIdColumn() {
        return METADATA_PARENT_FOLDER_ID;
    }

    /**
     * The first pass sizes the result, skipping nulls. With the defaults, the lengths are 31, 1,
     * null, 1, 1, 1, 1 and 1, giving 37 names in argument order.
     */
    protected String[] join(String[]... arrays) {
        int size = 0;
        for (String[] array : arrays) {
            if (array != null) {
                size += array.length;
            }
        }
        ArrayList<String> list = new ArrayList<String>(size);
        for (String[] array : arrays) {
            if (array != null) {
                list.addAll(Arrays.asList(array));
            }
        }
        // The array passed in has the exact size, so toArray fills and returns that array.
        return list.toArray(new String[size]);
    }

    /**
     * Same null-skipping concatenation for the type codes, copying element by element into an
     * array sized in the first pass.
     */
    protected int[] join(int[]... arrays) {
        int size = 0;
        for (int[] array : arrays) {
            if (array != null) {
                size += array.length;
            }
        }
        int[] result = new int[size];
        int i = 0;
        for (int[] array : arrays) {
            if (array != null) {
                for (int b : array) {
                    result[i++] = b;
                }
            }
        }
        return result;
    }

    /**
     * Each block reassigns version so that the next block runs too. For example, "7" runs the
     * steps from 7 to 8, 8 to 9 and 9 to 10. The blocks must stay in ascending order. A string
     * that no block or MediaMetadataVersion2 recognizes passes through with no change.
     */
    public void upgradeMetadata(String version) {

        if(MEDIA_METADATA_VERSION_10.equals(version)) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,"No need to upgrade metadata schema");
            }
            return;
        }

        // Versions older than 2 are first brought up to version 2 by the old handler; the cascade
        // then continues from "2".
        if(MediaMetadataVersion2.handlesUpgradeFromMetadataVersion(version)) {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,"Migrating metadata using old metadata handler");
            }
            MediaMetadataVersion2 mediaMetadata = createMediaMetadataVersion2();
            // If an override of createMediaMetadataVersion2 returns null, version is left
            // unchanged and only blocks matching the original string run.
            if(mediaMetadata != null) {
                mediaMetadata.upgradeMetadata(version);
                // Setting "2" makes the row copy into the current tables run next.
                version = "2";
            }
        }

        if("2".equals(version)) {
            printLogIfLoggable(version, MEDIA_METADATA_VERSION_3);
            migrateMetadataFromVersion2ToVersion3();
            version = MEDIA_METADATA_VERSION_3;
        }

        if(MEDIA_METADATA_VERSION_3.equals(version)) {
            printLogIfLoggable(version, MEDIA_METADATA_VERSION_4);
            migrateMetadataFromVersion3ToVersion4();
            version = MEDIA_METADATA_VERSION_4;
        }

        if(MEDIA_METADATA_VERSION_4.equals(version)) {
            printLogIfLoggable(version, MEDIA_METADATA_VERSION_5);
            migrateMetadataFromVersion4ToVersion5();
            version = MEDIA_METADATA_VERSION_5;
        }

        if(MEDIA_METADATA_VERSION_5.equals(version)) {
            printLogIfLoggable(version, MEDIA_METADATA_VERSION_6);
            migrateMetadataFromVersion5ToVersion6();
            version = MEDIA_METADATA_VERSION_6;
        }

        if(MEDIA_METADATA_VERSION_6.equals(version)) {
            printLogIfLoggable(version, MEDIA_METADATA_VERSION_7);
            migrateMetadataFromVersion6ToVersion7();
            version = MEDIA_METADATA_VERSION_7;
        }

        if(MEDIA_METADATA_VERSION_7.equals(version)) {
            printLogIfLoggable(version, MEDIA_METADATA_VERSION_8);
            migrateMetadataFromVersion7ToVersion8();
            version = MEDIA_METADATA_VERSION_8;
        }

        if(MEDIA_METADATA_VERSION_8.equals(version)) {
            printLogIfLoggable(version, MEDIA_METADATA_VERSION_9);
            migrateMetadataFromVersion8ToVersion9();
            version = MEDIA_METADATA_VERSION_9;
        }

        if(MEDIA_METADATA_VERSION_9.equals(version)) {
            printLogIfLoggable(version, MEDIA_METADATA_VERSION_10);
            migrateMetadataFromVersion9ToVersion10();
        }
    }

    private void printLogIfLoggable(String version, String migratingVersion) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG,"Migrating metadata from version "
                                    + version
                                    + " to version " + migratingVersion);
        }
    }

    /**
     * Both the main and the excluded tables are copied, each from its version 2 counterpart, and
     * the version 2 tables are left in place.
     */
    private void migrateMetadataFromVersion2ToVersion3() {
        MediaMetadataVersion2 oldVersion = createMediaMetadataVersion2();
        migrateMetadataFromVersion2ToVersion3(oldVersion.getMetadataTable(),
                                                getMetadataTable());

        migrateMetadataFromVersion2ToVersion3(oldVersion.getExcludedMetadataTable(),
                                                getExcludedMetadataTable());
    }

    /**
     * Copies every row into tableTo inside one transaction. setTransactionSuccessful is reached
     * only when all rows were inserted; any exception, such as a missing column, is logged and
     * skips it before endTransaction.
     */
    private void migrateMetadataFromVersion2ToVersion3(SQLTable tableFrom,
                                                        SQLTable tableTo) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG,"migrateMetadataFromVersion2ToVersion3 tablev2=" +
                               tableFrom.getName() +
                               " tablev3=" +
                               tableTo.getName());

        }
        QueryResult result = null;
        try {
            tableTo.open();
            tableFrom.open();

            // The transaction is begun only on the destination, after both tables are open.
            tableTo.beginTransaction();

            // The map is built once per table pair; it is keyed by destination column index, with
            // the source index as value.
            Map<Integer, Integer> columnsMapping = createMigrationMapFromVersion2ToVersion3(tableFrom, tableTo);
            result = tableFrom.query();
            while (result.hasMoreElements()) {
                Tuple tupleFrom = result.nextElement();
                Tuple tupleTo = tableTo.createNewRow();
                migrateMetadataTupleFromVersion2ToVersion3(tupleFrom, tupleTo, columnsMapping);
                tableTo.insert(tupleTo);
            }
            tableTo.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to migrate metadata from version 2 to version 3", e);
        } finally {
            try {
                tableTo.endTransaction();
            } catch (Exception ex) {
                Log.error(TAG_LOG, "Transaction failed", ex);
            }
            // If the failure came before query, result is still null, and the resulting exception
            // is absorbed by this empty catch.
            try {
                result.close();
            } catch (Exception ex) {
                /** Ignore errors */
            }
            try {
                tableFrom.close();
            } catch (Exception ex) {
                /** Ignore errors */
            }
            try {
                tableTo.close();
            } catch (Exception ex) {
                /** Ignore errors */
            }
        }
    }

    /**
     * id is not mapped, so it is never set by the copy. creation_date is read from the source-only
     * column order_date, and one source column, last_modified, feeds three destination columns.
     * getColIndexOrThrow throws when either table lacks a named column, which aborts the whole
     * copy.
     */
    protected Map<Integer, Integer> createMigrationMapFromVersion2ToVersion3(SQLTable from, SQLTable to) {
        Map<Integer, Integer> columnsMapping = new HashMap<Integer, Integer>();
        columnsMapping.put(to.getColIndexOrThrow(METADATA_PARENT_FOLDER_ID),
                from.getColIndexOrThrow(METADATA_PARENT_FOLDER_ID));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_NAME),
                from.getColIndexOrThrow(METADATA_NAME));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_ITEM_PATH),
                from.getColIndexOrThrow(METADATA_ITEM_PATH));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_ITEM_REMOTE_URL),
                from.getColIndexOrThrow(METADATA_ITEM_REMOTE_URL));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_ITEM_ETAG),
                from.getColIndexOrThrow(METADATA_ITEM_ETAG));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_ITEM_REMOTE_DIRTY),
                from.getColIndexOrThrow(METADATA_ITEM_REMOTE_DIRTY));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_THUMBNAIL_PATH),
                from.getColIndexOrThrow(METADATA_THUMBNAIL_PATH));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_URL),
                from.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_URL));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_THUMBNAIL_ETAG),
                from.getColIndexOrThrow(METADATA_THUMBNAIL_ETAG));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_DIRTY),
                from.getColIndexOrThrow(METADATA_THUMBNAIL_REMOTE_DIRTY));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_PREVIEW_PATH),
                from.getColIndexOrThrow(METADATA_PREVIEW_PATH));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_URL),
                from.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_URL));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_PREVIEW_ETAG),
                from.getColIndexOrThrow(METADATA_PREVIEW_ETAG));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_DIRTY),
                from.getColIndexOrThrow(METADATA_PREVIEW_REMOTE_DIRTY));
        // Use order_date as creation date
        columnsMapping.put(to.getColIndexOrThrow(METADATA_CREATION_DATE),
                from.getColIndexOrThrow("order_date"));
        // Modification date is taken from the old last_modified column
        columnsMapping.put(to.getColIndexOrThrow(METADATA_MODIFICATION_DATE),
                from.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE),
                from.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_REMOTE_LAST_UPDATE),
                from.getColIndexOrThrow(METADATA_LAST_MODIFIED_DATE));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_SYNCHRONIZED),
                from.getColIndexOrThrow(METADATA_SYNCHRONIZED));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_DELETED),
                from.getColIndexOrThrow(METADATA_DELETED));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_DIRTY),
                from.getColIndexOrThrow(METADATA_DIRTY));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_DIRTY_CONTENT),
                from.getColIndexOrThrow(METADATA_DIRTY_CONTENT));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_SIZE),
                from.getColIndexOrThrow(METADATA_SIZE));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_GUID),
                from.getColIndexOrThrow(METADATA_GUID));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_MIME),
                from.getColIndexOrThrow(METADATA_MIME));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_UPLOAD_CONTENT_STATUS),
                from.getColIndexOrThrow(METADATA_UPLOAD_CONTENT_STATUS));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_IGNORE_PREVIEW),
                from.getColIndexOrThrow(METADATA_IGNORE_PREVIEW));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_UPLOAD_PERMANENT_ERRORS),
                from.getColIndexOrThrow(METADATA_UPLOAD_PERMANENT_ERRORS));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_SYNC_STATUS),
                from.getColIndexOrThrow(METADATA_SYNC_STATUS));
        columnsMapping.put(to.getColIndexOrThrow(METADATA_EXPORTED),
                from.getColIndexOrThrow(METADATA_EXPORTED));
        return columnsMapping;
    }

    /**
     * Each destination column is set only once, so the HashMap's iteration order has no effect;
     * undefined source fields are written as null.
     */
    private void migrateMetadataTupleFromVersion2ToVersion3(Tuple tupleFrom,
                                                                    Tuple tupleTo,
                                                                    Map<Integer, Integer> columnsMapping) throws IOException {
        for (Integer to : columnsMapping.keySet()) {
            Integer from = columnsMapping.get(to);
            Object value = tupleFrom.getFieldOrNullIfUndefined(from);
            tupleTo.setField(to, value);
        }
    }

    /**
     * Adds origin as a text column to both tables; each later step follows the same pattern with
     * one column.
     */
    private void migrateMetadataFromVersion3ToVersion4() {
        addColumnToTable(getMetadataTable(), METADATA_ORIGIN, "text");
        addColumnToTable(getExcludedMetadataTable(), METADATA_ORIGIN, "text");
    }

    /**
     * A non-null value from getMediaTypeDefaultValue is passed as the column default; null adds
     * the column with no default.
     */
    protected void migrateMetadataFromVersion5ToVersion6() {
        String defaultValue = getMediaTypeDefaultValue();
        if (defaultValue != null) {
            addColumnToTable(getMetadataTable(), METADATA_MEDIA_TYPE, "text", defaultValue);
            addColumnToTable(getExcludedMetadataTable(), METADATA_MEDIA_TYPE, "text", defaultValue);
        } else {
            addColumnToTable(getMetadataTable(), METADATA_MEDIA_TYPE, "text");
            addColumnToTable(getExcludedMetadataTable(), METADATA_MEDIA_TYPE, "text");
        }
    }

    /**
     * Favorite is added as "long", consistent with its type code of 1 in META_DATA_COL_TYPES_7.
     */
    protected void migrateMetadataFromVersion6ToVersion7() {
        addColumnToTable(getMetadataTable(), METADATA_FAVORITE, "long");
        addColumnToTable(getExcludedMetadataTable(), METADATA_FAVORITE, "long");
    }

    protected void migrateMetadataFromVersion7ToVersion8() {
        addColumnToTable(getMetadataTable(), METADATA_OWNER, "text");
        addColumnToTable(getExcludedMetadataTable(), METADATA_OWNER, "text");
    }

    protected void migrateMetadataFromVersion8ToVersion9() {
        addColumnToTable(getMetadataTable(), METADATA_NATIVE_FOLDER_NAME, "text");
        addColumnToTable(getExcludedMetadataTable(), METADATA_NATIVE_FOLDER_NAME, "text");
    }

    /**
     * The uploaded date is added as "long" to both tables; this is the last step, after which the
     * schema matches version 10.
     */
    protected void migrateMetadataFromVersion9ToVersion10() {
        addColumnToTable(getMetadataTable(), METADATA_UPLOADED_DATE, "long");
        addColumnToTable(getExcludedMetadataTable(), METADATA_UPLOADED_DATE, "long");
    }

    /**
     * Empty because version 5 adds no columns, matching the null V5 getters; it is protected so a
     * subclass can add work there.
     */
    protected void migrateMetadataFromVersion4ToVersion5() {}
    /**
     * Adds one column inside a transaction. A failure is logged and swallowed, so upgradeMetadata
     * continues with the next step, and the finally ends the transaction and closes the table in
     * either case.
     */
    protected void addColumnToTable(SQLTable table, String newColumnName, String newColumnType) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG,"Adding column " + newColumnName + " to table " + table.getName());
        }
        try {
            table.open();
            table.beginTransaction();
            table.addColumn(newColumnName, newColumnType);
            table.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG,"Cannot migrate notification schema for table "
                                    + table.getName(), e);
            }
        } finally {
            try {
                table.endTransaction();
                table.close();
            } catch (Exception ex) {
                /** Ignore errors */
            }
        }
    }

    /**
     * Same as the three-argument form, but the default value is passed to addColumn.
     */
    protected void addColumnToTable(SQLTable table, String newColumnName, String newColumnType, String defaultValue) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG,"Adding column " + newColumnName + " to table " + table.getName());
        }
        try {
            table.open();
            table.beginTransaction();
            table.addColumn(newColumnName, newColumnType, defaultValue);
            table.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG,"Cannot migrate notification schema for table "
                                    + table.getName(), e);
            }
        } finally {
            try {
                table.endTransaction();
                table.close();
            } catch (Exception ex) {
                /** Ignore errors */
            }
        }
    }

    /**
     * Read only by the version 5 to 6 step.
     */
    protected String getMediaTypeDefaultValue() {
        // Override if you want to set default value for media type column
        return null;
    }

    /**
     * The factory for the version 2 handler used by upgradeMetadata and by the version 2 to 3
     * copy; it can be overridden to supply a different handler.
     */
    protected MediaMetadataVersion2 createMediaMetadataVersion2() {
        return new MediaMetadataVersion2(sourceTag);
    }

}
