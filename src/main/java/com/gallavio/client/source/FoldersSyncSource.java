/*
 * Applies folder changes received from the server to the table of a Folders object: each add,
 * update or delete opens the table, performs one row operation and closes it again. On the SAPI
 * side it builds a remote items retriever for the folder tag with a fixed list of fields, wraps
 * each received item as a FolderSyncItem, and maps server guids to local row ids through Folders.
 * fillTuple turns a Folder into a full row, resolving the folder type and the parent row id, and
 * marks each written row as synchronized, clean and not deleted. Table errors become
 * NonBlockingSyncException, and close errors are ignored.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.BaseSyncSource;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Receives the user's folders from the server (resource "folder") and stores them in the folders
 * table. Folders are never sent from the device.
 */
public class FoldersSyncSource extends BaseSyncSource implements SapiSyncSource {

    private static final String TAG_LOG = "FoldersSyncSource";

    public static final String FOLDERS_DATA_TAG = "folder";

    /**
     * The same Folders object the plugin owns; every write and guid lookup here goes through its
     * table.
     */
    private final Folders folders;

    public FoldersSyncSource(SourceConfig config, Folders folders) {
        super(config);
        this.folders = folders;
    }

    /**
     * The four init methods are empty, so this source prepares no local items of any kind to send.
     */
    @Override
    protected void initAllItems() throws SyncException {
    }

    @Override
    protected void initNewItems() throws SyncException {
    }

    @Override
    protected void initUpdItems() throws SyncException {
    }

    @Override
    protected void initDelItems() throws SyncException {
    }

    /**
     * Returned unchanged, since the item already holds the folder that addItem and updateItem read
     * through getFolder.
     */
    @Override
    protected SyncItem getItemContent(SyncItem item) throws SyncException {
        return item;
    }

    @Override
    protected int addItem(SyncItem item) throws SyncException {
        // The row is created and filled before the try, so only an IOException from open or insert
        // becomes a NonBlockingSyncException here.
        Table table = folders.getTable();
        Tuple tuple = table.createNewRow();
        fillTuple(tuple, ((FolderSyncItem) item).getFolder());
        try {
            table.open();
            table.insert(tuple);
            // The new row's key becomes the item key, which updateItem and deleteItem later parse
            // back with Long.valueOf; the cast picks String.valueOf(Object), so the key's toString
            // is used.
            item.setKey(String.valueOf((Object) tuple.getKey()));
            return 0;
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot add folder " + item.getKey(), e);
            throw new NonBlockingSyncException(10, "Cannot update folders table");
        } finally {
            closeTable(table);
        }
    }

    @Override
    protected int updateItem(SyncItem item) throws SyncException {
        Table table = folders.getTable();
        try {
            // Builds a row carrying the existing key, so the update overwrites that row; a key
            // that is not a number fails in Long.valueOf and is reported like a table error,
            // because every Exception is caught.
            Tuple tuple = table.createNewRow(Long.valueOf(item.getKey()));
            fillTuple(tuple, ((FolderSyncItem) item).getFolder());
            table.open();
            table.update(tuple);
            return 0;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot update folder " + item.getKey(), e);
            throw new NonBlockingSyncException(10, "Cannot update folders table");
        } finally {
            closeTable(table);
        }
    }

    @Override
    public int deleteItem(String key) throws SyncException {
        Table table = folders.getTable();
        try {
            table.open();
            // The key is a local row id as given by addItem or getItemLuid, not a server guid.
            table.delete(Long.valueOf(key));
            return 0;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot delete folder " + key, e);
            throw new NonBlockingSyncException(10, "Cannot update folders table");
        } finally {
            closeTable(table);
        }
    }

    private void fillTuple(Tuple tuple, Folder folder) {
        // Magic takes precedence over offline: a folder flagged as both is stored as
        // FOLDER_TYPE_MAGIC, and one with neither flag stays FOLDER_TYPE_NORMAL.
        long type = Folders.FOLDER_TYPE_NORMAL;
        if (folder.isMagicFolder()) {
            type = Folders.FOLDER_TYPE_MAGIC;
        } else if (folder.isOfflineFolder()) {
            type = Folders.FOLDER_TYPE_OFFLINE;
        }
        long parentId = Folders.FOLDER_ID_NONE;
        // The parent is looked up by guid in this same table, so its id can only be found once the
        // parent row has been written; whatever the lookup returns is stored as is.
        if (folder.getParentGuid() != null) {
            parentId = folders.retrieveFolderIdFromGuid(folder.getParentGuid());
        }
        tuple.setField(tuple.getColIndexOrThrow(Folders.FOLDER_NAME), folder.getName());
        tuple.setField(tuple.getColIndexOrThrow(Folders.FOLDER_DEVICE_NAME), folder.getDeviceName());
        tuple.setField(tuple.getColIndexOrThrow(Folders.FOLDER_MEDIA_TYPES), Folders.joinValues(folder.getMediaTypes()));
        tuple.setField(tuple.getColIndexOrThrow(Folders.FOLDER_STATUS), folder.getStatus());
        tuple.setField(tuple.getColIndexOrThrow(Folders.FOLDER_GUID), folder.getGuid());
        tuple.setField(tuple.getColIndexOrThrow(Folders.FOLDER_LAST_UPDATE), folder.getLastUpdate());
        tuple.setField(tuple.getColIndexOrThrow(Folders.FOLDER_TYPE), type);
        tuple.setField(tuple.getColIndexOrThrow(Folders.FOLDER_PARENT_ID), parentId);
        // Every row written here is marked synchronized, not dirty and not deleted, since its
        // content has just come from the server.
        tuple.setField(tuple.getColIndexOrThrow(Folders.FOLDER_SYNCHRONIZED), 1L);
        tuple.setField(tuple.getColIndexOrThrow(Folders.FOLDER_DIRTY), 0L);
        tuple.setField(tuple.getColIndexOrThrow(Folders.FOLDER_DELETED), 0L);
    }

    /**
     * Close failures are swallowed so they cannot replace the return value or the exception of the
     * operation in the try.
     */
    private void closeTable(Table table) {
        try {
            table.close();
        } catch (IOException e) {
        }
    }

    //----------------------------------------------------------------------------------------------
    // SapiSyncSource interface
    //----------------------------------------------------------------------------------------------

    @Override
    public SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler) {
        // The folder fields the retriever asks the server for.
        JSONArray fields = new JSONArray();
        fields.put("name");
        fields.put("devicename");
        fields.put("status");
        fields.put("magic");
        fields.put("offline");
        fields.put("parentid");
        fields.put("date");
        fields.put("mediatypes");
        // The folder tag is passed for both tag arguments, together with the empty supported
        // origins and the pending origins.
        return new GenericMediaRemoteItemsRetriever(sapiSyncHandler, "media", FOLDERS_DATA_TAG,
                FOLDERS_DATA_TAG, fields, getSupportedOrigins(), getPendingOrigins());
    }

    @Override
    public Vector<String> getSupportedOrigins() {
        // A new empty vector on each call, so a caller changing it affects no other caller.
        return new Vector<String>();
    }

    @Override
    public SapiSyncItem createSyncItem(String key, String type, char state, String parent,
                                       JSONObject json, String serverUrl) throws JSONException {
        // type and serverUrl are not used: every item becomes a folder item built from the JSON,
        // with no server URL.
        return new FolderSyncItem(key, parent, state, FOLDERS_DATA_TAG, json, null);
    }

    @Override
    public String getItemLuid(String guid) {
        long id = folders.retrieveFolderIdFromGuid(guid);
        // A negative id is treated as not found and gives null; id 0 is still returned as the key
        // "0".
        return id >= 0 ? String.valueOf(id) : null;
    }

    @Override
    public ArrayList<String> getAllItemsGuids() {
        // Collects the guids of all rows in the folders table.
        return MediaMetadataUtils.getAllItemsGuids(folders.getTable());
    }

    /**
     * Folders have no thumbnails nor previews.
     */
    @Override
    public String getThumbnailPathForItem(Tuple item) {
        return null;
    }

    @Override
    public String getPreviewPathForItem(Tuple item) {
        return null;
    }
}
