/*
 * Wraps the "folders" SQL table: it creates the table with fixed columns, adds a guid index and
 * turns rows into Folder objects. Each lookup opens the table, queries by key, type, guid or
 * device name, and closes the result and the table in a finally block. I/O errors are logged and
 * reported as null, FOLDER_ID_UNKNOWN or a partial list instead of being thrown. The name search
 * matches with SQL LIKE, then follows parent_id links recursively to add every descendant. Media
 * types are stored as one string joined by a separator, and a single root Folder is kept in a
 * static field.
 */
package com.gallavio.client.source;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * A representation of the features of the folders table on top of the DB storage.
 * This class also includes the column names which are the keys used to address each item
 * in the database.
 *
 */
public class Folders implements FolderChildren {

    /**
     * Separator used by joinValues and splitValues. It is a control character, and no single media
     * type value may contain it, or splitting would break that value apart.
     */
    private static final char SEP = 0x1f;
    private static final String TAG_LOG = Folders.class.getSimpleName();

    /**
     * Sentinel ids that never reach the database; retrieveFolderWithId returns null for both
     * without querying.
     */
    public static final long FOLDER_ID_NONE    = -1;
    public static final long FOLDER_ID_UNKNOWN = -2;

    /**
     * Values of the type column; the magic and offline folders are found by filtering on this
     * column.
     */
    public static final long FOLDER_TYPE_NORMAL = 0;
    public static final long FOLDER_TYPE_MAGIC  = 1;
    public static final long FOLDER_TYPE_OFFLINE  = 2;

    /**
     * Column names; their order in COL_NAMES fixes each column's index.
     */
    public static final String FOLDER_ID         = "_id";
    public static final String FOLDER_NAME       = "name";
    public static final String FOLDER_DEVICE_NAME = "device_name";
    public static final String FOLDER_MEDIA_TYPES = "media_types";
    public static final String FOLDER_STATUS     = "status";
    public static final String FOLDER_GUID       = "guid";
    public static final String FOLDER_LAST_UPDATE = "last_update";
    public static final String FOLDER_TYPE        = "type";
    public static final String FOLDER_PARENT_ID   = "parent_id";
    public static final String FOLDER_SYNCHRONIZED = "synchronized";
    public static final String FOLDER_DIRTY = "dirty";
    public static final String FOLDER_DELETED = "deleted";



    /**
     * Shared by all instances and built on the first createOrRetrieveFolderRoot call; it is never
     * written to the table by this class.
     */
    private static Folder rootFolder = null;

    /**
     * Must stay aligned entry by entry with COL_TYPES; _id comes first, which getChildId relies
     * on.
     */
    protected static final String COL_NAMES[] = {
            FOLDER_ID,
            FOLDER_NAME,
            FOLDER_DEVICE_NAME,
            FOLDER_MEDIA_TYPES,
            FOLDER_STATUS,
            FOLDER_GUID,
            FOLDER_LAST_UPDATE,
            FOLDER_TYPE,
            FOLDER_PARENT_ID,
            FOLDER_SYNCHRONIZED,
            FOLDER_DIRTY,
            FOLDER_DELETED,
    };
    /**
     * Each entry is the type code of the COL_NAMES column at the same position, so a new column
     * needs an entry in both arrays at the same place.
     */
    protected static final int COL_TYPES[] = {
        1,
        2,
        0,
        0,
        0,
        0,
        1,
        1,
        1,
        1,
        1,
        1
    };

    /**
     * The table where this storage is saved
     */
    protected SQLTable table;

    public Folders() {
        // The constructor builds the table first, because createIndexes opens it.
        table = (SQLTable)PlatformFactory.createTable("folders", COL_NAMES, COL_TYPES, 0, true);

        createIndexes();
    }

    /**
     * IF NOT EXISTS makes this safe to run on every construction. A failure is only logged, so the
     * table stays usable and guid lookups still run without the index.
     */
    protected void createIndexes() {
        try {
            table.open();
            try {
                // For the "folders" table this creates an index named "folders_guid_index" on the
                // guid column.
                table.execSQL("CREATE INDEX IF NOT EXISTS " + table.getName() +
                "_guid_index" + " ON " + table.getName() + "(" + FOLDER_GUID + ");");
            } finally {
                table.close();
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to create guid index on table: " + table.getName());
        }
    }

    /**
     * Returns the table of this instance of the storage
     */
    public Table getTable() {
        return table;
    }

    /**
     * Child folders live in the same table and point to their parent through parent_id, so the
     * children table is this table.
     */
    public Table getChildrenTable() {
        return getTable();
    }

    /**
     * Retrieve the folder object for a given folder id.
     * This method return null if the folderId is invalid or an error occurs
     * while retriving the folder.
     */
    public Folder retrieveFolder(long folderId) {
        return retrieveFolderWithId(folderId);
    }

    public Folder retrieveMagicFolder() {
        return retrieveFolderWithType(FOLDER_TYPE_MAGIC);
    }

    public Folder retrieveOfflineFolder() {
        return retrieveFolderWithType(FOLDER_TYPE_OFFLINE);
    }

    private Folder retrieveFolderWithId(long folderId) {
        // Sentinels are rejected before any database access.
        if(folderId == FOLDER_ID_NONE || folderId == FOLDER_ID_UNKNOWN) {
            return null;
        } else if(folderId < 0){
            Log.debug(TAG_LOG, "MAGICFOLEDR - folder id is < 0 and is " + folderId);
            return null;
        }
        QueryResult result = null;
        try {
            // Load the folder from the DB
            table.open();

            // Filters on the key column, so at most the first matching row is used.
            result = table.query(table.createQueryFilter(folderId));

            if(result.hasMoreElements()) {
                Tuple inboxTuple = result.nextElement();

                // Create the Folder to be returned and return it
                return createFolderFromTuple(inboxTuple);
            } else {
                Log.error(TAG_LOG, "Cannot find folder with id: " + folderId);
                return null;
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed to retrieve folder with id: " + folderId, ioe);
            return null;
        } finally {
            if(result != null){
                result.close();
            }
            // A failed close is ignored so that it cannot replace the value already being
            // returned.
            try {
                table.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Only the first row in query order is returned. If several rows share the type, the rest are
     * ignored; if none match, null is returned without logging.
     */
    private Folder retrieveFolderWithType(long folderType) {
        QueryResult result = null;
        try {
            // Load the folder from the DB
            table.open();

            QueryFilter filter = table.createQueryFilter();

            int colIndex = table.getColIndexOrThrow(FOLDER_TYPE);

            // Add filter on the type
            filter.addValueFilter(colIndex, true, 0, folderType);
            result = table.query(filter);

            if(result.hasMoreElements()) {
                Tuple inboxTuple = result.nextElement();

                // Create the Folder to be returned and return it
                return createFolderFromTuple(inboxTuple);
            } else {
                return null;
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed to magic folder", ioe);
            return null;
        } finally {
            if(result != null){
                result.close();
            }
            try {
                table.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * Retrive the folder object from table for given guid.
     * This method return null if the folder id is invalid
     * or does an error occurs while retrieving the folder.
     *
     * @param guid guid of the folder
     * @return a folder object matching the given guid.
     */
    public Folder retrieveFolderFromGuid(String guid) {
        // An unknown guid yields FOLDER_ID_UNKNOWN, which retrieveFolder turns into null without a
        // second query. A found guid costs two separate table opens.
        long folderId = retrieveFolderIdFromGuid(guid);
        return retrieveFolder(folderId);
    }

    /**
     * No matching rows give an empty Vector, while an I/O error gives null, so callers must check
     * both cases.
     */
    public Vector<Folder> retrieveFoldersWithDeviceName(String deviceName) {
        Vector<Folder> result = new Vector<Folder>();
        Table foldersTable = table;
        QueryResult folderResult = null;
        try {
            foldersTable.open();
            // Add filter for the device name
            QueryFilter filter = foldersTable.createQueryFilter();
            filter.addValueFilter(foldersTable.getColIndexOrThrow(FOLDER_DEVICE_NAME),
                    true, 0, deviceName);

            folderResult = foldersTable.query(filter);

            while (folderResult.hasMoreElements()) {
                Tuple folderTuple = folderResult.nextElement();
                // Create the Folder object and add it to our list
                result.add(createFolderFromTuple(folderTuple));
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to query for folder with given device name", e);
            // Rows read before the error are discarded rather than returned.
            result = null;
        } finally {
            if (folderResult != null) {
                folderResult.close();
            }
            try {
                foldersTable.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    public long retrieveFolderIdFromGuid(String guid) {
        QueryResult result = null;
        try {
            table.open();

            QueryFilter filter = table.createQueryFilter();
            filter.addValueFilter(table.getColIndexOrThrow(FOLDER_GUID),
                    true, 0, guid);

            // Only _id is projected, so field 0 of the tuple is the folder id.
            filter.setProjection(new String[] {FOLDER_ID});
            result = table.query(filter);

            if (result.hasMoreElements()) {
                Tuple folderTuple = result.nextElement();
                return folderTuple.getLongField(0);
            } else {
                Log.error(TAG_LOG, "Cannot find folder with guid: " + guid);
                return FOLDER_ID_UNKNOWN;
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed to retrieve folder with guid: " + guid, ioe);
            return FOLDER_ID_UNKNOWN;
        } finally {
            if (result != null) {
                result.close();
            }
            try {
                table.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The tuple key must be a Long, or the cast throws ClassCastException. Nullable long columns
     * are applied only when present, so the Folder keeps its own defaults otherwise. The
     * synchronized, dirty and deleted columns are not copied.
     */
    public static Folder createFolderFromTuple(Tuple folderTuple) {

        String folderName = folderTuple.getStringFieldOrNullIfUndefined(
                folderTuple.getColIndexOrThrow(FOLDER_NAME));
        String deviceName = folderTuple.getStringFieldOrNullIfUndefined(
                folderTuple.getColIndexOrThrow(FOLDER_DEVICE_NAME));
        String mediaTypes = folderTuple.getStringFieldOrNullIfUndefined(
                folderTuple.getColIndexOrThrow(FOLDER_MEDIA_TYPES));
        String status     = folderTuple.getStringFieldOrNullIfUndefined(
                folderTuple.getColIndexOrThrow(FOLDER_STATUS));
        String guid = folderTuple.getStringFieldOrNullIfUndefined(
                folderTuple.getColIndexOrThrow(FOLDER_GUID));
        Long lastUpdate = folderTuple.getLongFieldOrNullIfUndefined(
                folderTuple.getColIndexOrThrow(FOLDER_LAST_UPDATE));
        Long type = folderTuple.getLongFieldOrNullIfUndefined(
                folderTuple.getColIndexOrThrow(FOLDER_TYPE));
        Long parentId = folderTuple.getLongFieldOrNullIfUndefined(
                folderTuple.getColIndexOrThrow(FOLDER_PARENT_ID));

        Folder folder = new Folder(
                ((Long) folderTuple.getKey()).longValue(), folderName);

        folder.setDeviceName(deviceName);
        // A null stored value stays null here, because splitValues returns null for null input.
        folder.setMediaTypes(splitValues(mediaTypes));
        folder.setStatus(status);
        folder.setGuid(guid);

        if (lastUpdate != null) {
            folder.setLastUpdate(lastUpdate.longValue());
        }
        if (type != null) {
            folder.setType(type.longValue());
        }
        if (parentId != null) {
            folder.setParentId(parentId.longValue());
        }
        return folder;
    }

    /**
     * A null or empty array is stored as null, not as an empty string. For example,
     * {"image","video"} becomes "image", SEP, "video" as one string.
     */
    public static String joinValues(String[] items) {
        if(items == null || items.length == 0) {
            return null;
        }
        return StringUtil.join(Arrays.asList(items),
                String.valueOf(SEP));
    }

    /**
     * Inverse of joinValues; null input returns null.
     */
    public static String[] splitValues(String rawData) {
        if(rawData == null) {
            return null;
        }
        return StringUtil.split(rawData,
                String.valueOf(SEP));
    }

    /**
     * The root uses FOLDER_ID_NONE, so passing its id to retrieveFolder returns null, and its
     * parent is FOLDER_ID_UNKNOWN.
     */
    public static Folder createOrRetrieveFolderRoot() {
        if (rootFolder == null) {
            rootFolder = new Folder(FOLDER_ID_NONE, "Folders");

            rootFolder.setDeviceName("");
            rootFolder.setMediaTypes(splitValues(""));
            rootFolder.setStatus("");
            rootFolder.setGuid("");
            rootFolder.setType(FOLDER_TYPE_NORMAL);
            rootFolder.setParentId(FOLDER_ID_UNKNOWN);
        }
        return rootFolder;
    }

    /**
     * Method used to get the ids of Folders following search filter
     * or folders children of those folders.
     * 
     * @param searchFilter text to look for in the folder names
     * 
     * @return the list of matching folder ids
     */
    public List<Long> getMetadataIdsFromList(String searchFilter) {
        List<Long> itemIDs = new ArrayList<Long>();

        // With no table, an empty list is returned instead of failing.
        if (table == null) {
            return itemIDs;
        }
        
        // Surrounding % signs match the text anywhere in the name, so "cat" matches "Vacation".
        // With ESCAPE '\', a backslash in searchFilter makes the following % or _ literal; this
        // code adds no escaping itself.
        String pattern = "%" + searchFilter + "%";
        QueryResult qr = null;
        try {
            table.open();
            // The pattern is bound as a query argument, not concatenated into the SQL text.
            qr = table.query(new String [] {FOLDER_ID},
                    null, 
                    FOLDER_NAME + " LIKE ? ESCAPE '\\' ",
                    new String [] {pattern}, 
                    null, null, null, null, null,true);
            while (qr.hasMoreElements()) {
                Tuple element = qr.nextElement();
                long id = element.getLongField(element.getColIndexOrThrow(FOLDER_ID));
                itemIDs.add(Long.valueOf(id));
                // getChildId opens and closes the table itself while this result is still being
                // read. A descendant whose name also matches is added twice: once as a match and
                // once as a child.
                getChildId(itemIDs, id);
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to search folders by name", e);
        } finally {
            // If the query never ran, qr is null and qr.close() throws NullPointerException, which
            // the catch of Exception absorbs.
            try {
                table.close();
            } catch (IOException e) {
            }
            try {
                qr.close();
            } catch (Exception e) {
            }
        }
        
        return itemIDs;
    }
    
    /**
     * Method used to get the ids of Folders child items.
     * 
     * @param itemIDs list the child ids are added to
     * @param folderID id of the parent folder
     */
    private void getChildId(List<Long> itemIDs, long folderID) {
        // Walks depth first: each child id is added before its own descendants. For example, if A
        // has children B and C and B has child D, a call for A adds B, D, C.
        QueryResult qr = null;
        
        try {
            table.open();
            QueryFilter qf = table.createQueryFilter();
            
            //Search for child folders
            qf.addValueFilter(table.getColIndexOrThrow(Folders.FOLDER_PARENT_ID),
                    true, 0, folderID);
            
            // _id is first both in this projection and in COL_NAMES. That is why the index from
            // table.getColIndexOrThrow also fits the projected tuple.
            qf.setProjection(new String [] {FOLDER_ID, FOLDER_NAME});
            qr = table.query(qf);
            
            while (qr.hasMoreElements()) {
                Tuple element = qr.nextElement();
                long id = element.getLongField(table.getColIndexOrThrow(Folders.FOLDER_ID));
                itemIDs.add(Long.valueOf(id));
                // Recursion follows parent_id, so parent links must form a tree; a cycle would
                // never end. An I/O error stops this branch.
                getChildId(itemIDs, id );
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to search child folders", e);
        } finally {
            // The nested finally closes the table even when closing the result throws.
            try {
                if (qr != null) {
                    qr.close();
                }
            } finally {
                try {
                    table.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Column-name accessors for the FolderChildren interface, so shared code can address this
     * table without knowing its column names.
     */
    public String getChildIdColumn() {
        return FOLDER_ID;
    }
    
    public String getGuidColumn() {
        return FOLDER_GUID;
    }

    public String getParentFolderIdColumn() {
        return FOLDER_PARENT_ID;
    }
}
