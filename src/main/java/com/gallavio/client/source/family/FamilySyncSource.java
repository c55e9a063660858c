/*
 * Stores media items sent by the server as tuples in a family metadata table, and keeps their
 * local thumbnail and preview files in step. Items arrive one at a time through addItem,
 * updateItem and deleteItem, or as a batch through applyChanges, which queues bulk insert, update
 * and delete operations and runs them in one table call. Each tuple is filled in two passes: first
 * the shared fields (media type, owner, posting date), then the fields written by the tuple filler
 * for that media type. The two refresh methods fetch one item by guid from the server and rewrite
 * the stored tuple, either fully or only its remote URLs. Local thumbnail and preview paths are
 * built from the item key and the thumbnails directory.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.FileAdapter;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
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
import com.gallavio.util.MediaUtils;
import com.gallavio.util.ThumbnailsUtil;
import com.gallavio.util.bus.Bus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * This class syncs the items received from the server and stores them
 * in a table. It knows how to correctly store the family related json metadata.
 * The media type related metadata is filled in by the tuple filler for that media
 * type.
 */
public class FamilySyncSource extends BaseSyncSource implements ItemMetadataRefresher, SapiSyncSource {

    /**
     * Size suffixes placed in the thumbnail file names, giving names like "thumb_preview_42_v10"
     * and "thumb_small_42_v10".
     */
    private static final String PREVIEW_SUFFIX = "preview";
    private static final String THUMBNAIL_SUFFIX = "small";

    public static final String FAMILY_DATA_TAG = "family";

    private static final String TAG_LOG = "FamilySyncSource";

    private final FamilyItemsMetadata             familyItemsMetadata;
    /**
     * Taken once from familyItemsMetadata. applyChanges opens, bulk-updates and closes it
     * directly, while the single-item methods go through familyItemsMetadata.
     */
    private final Table                           metadataTable;
    private final Configuration                   configuration;
    /**
     * Used for both thumbnails and previews when composing local paths.
     */
    private       String                          thumbnailsDataDirectory;
    /**
     * Only handed on to the preview downloader.
     */
    private       String                          tempDataDirectory;
    private final MediaUtils                      mediaUtils;

    /**
     * Configuration and MediaUtils are read from the controller once here; the controller itself
     * is not kept.
     */
    public FamilySyncSource(SourceConfig config,
                          FamilyItemsMetadata      familyItemsMetadata,
                          String                   thumbnailsDataDirectory,
                          String                   tempDataDirectory,
                          Controller               controller) {
        super(config);
        this.familyItemsMetadata = familyItemsMetadata;
        this.metadataTable = familyItemsMetadata.getMetadataTable();
        this.configuration = controller.getConfiguration();
        this.thumbnailsDataDirectory = thumbnailsDataDirectory;
        this.tempDataDirectory = tempDataDirectory;
        mediaUtils = controller.getMediaUtils();
    }

    /**
     * The four init hooks are left empty, so no local item lists are prepared before a sync.
     */
    @Override
    protected void initNewItems() throws SyncException {
    }

    @Override
    protected void initUpdItems() throws SyncException {
    }

    @Override
    protected void initAllItems() throws SyncException {
    }

    @Override
    protected void initDelItems() throws SyncException {
    }

    /**
     * Returned as is, since this source sends no binary content (see exchangesBinaries).
     */
    @Override
    protected SyncItem getItemContent(SyncItem item) throws SyncException {
        return item;
    }

    /**
     * Builds a new tuple with no previous tuple, so the typed filler sees no earlier values. The
     * key is read after familyItemsMetadata.addItem, so the published FamilyItemAdded carries the
     * key set by the insert. Always returns status 0.
     */
    @Override
    public int addItem(SyncItem syncItem) throws SyncException {
        Tuple item = familyItemsMetadata.createEmptyTuple();
        populateTupleWithMetadata(item, null, (MediaSyncItem)syncItem);
        familyItemsMetadata.addItem(item);
        itemReceived(item, 0);
        itemAdded(item);

        return 0;
    }

    /**
     * Returns status 0 when a tuple comes back and 2 otherwise. A key that is not a number
     * surfaces as a NonBlockingSyncException.
     */
    @Override
    public int updateItem(SyncItem syncItem) throws SyncException {
        Tuple item = updateItemInternal(syncItem);
        if (item != null) {
            itemReceived(item, 0);
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * Rewrites only the item, thumbnail and preview remote URLs of the stored tuple. The returned
     * TranscodedVersion is built from the server item, not from the table. A key that is not a
     * number is logged and rethrown as NonBlockingSyncException code 10.
     */
    private TranscodedVersion updateItemTemporaryMetadataInternal(SyncItem syncItem) throws SyncException {
        try {
            Long key = Long.parseLong(syncItem.getKey());
            Tuple item = familyItemsMetadata.getItem(key);
            populateTupleWithTemporaryMetadata(item, (MediaSyncItem) syncItem);
            familyItemsMetadata.updateItem(item);
            return TranscodedVersion.from((MediaSyncItem) syncItem);
        } catch(NumberFormatException nfe) {
            Log.error(TAG_LOG, "Invalid format for item key: " + syncItem.getKey(), nfe);
            throw new NonBlockingSyncException(10,
                "Cannot update metadata table");
        }
    }

    private Tuple updateItemInternal(SyncItem syncItem) throws SyncException {
        return updateItemInternal(syncItem, true);
    }

    /**
     * getItem(key) is called twice. The first result is written to and saved, and the second is
     * passed to the typed filler as the previous tuple. notifyChanges is passed through to
     * familyItemsMetadata.updateItem.
     */
    private Tuple updateItemInternal(SyncItem syncItem, boolean notifyChanges) throws SyncException {
        try {
            Long key = Long.parseLong(syncItem.getKey());
            Tuple item = familyItemsMetadata.getItem(key);
            populateTupleWithMetadata(item, familyItemsMetadata.getItem(key), (MediaSyncItem) syncItem);
            familyItemsMetadata.updateItem(item, notifyChanges);
            return item;
        } catch (NumberFormatException nfe) {
            Log.error(TAG_LOG, "Invalid format for item key: " + syncItem.getKey(), nfe);
            throw new NonBlockingSyncException(10,
                    "Cannot update metadata table");
        }
    }

    @Override
    public int deleteItem(String key) throws SyncException {
        // Local files are removed before the row is deleted, because their paths are read from the
        // tuple that the delete removes.
        try {
            Tuple item = familyItemsMetadata.getItem(Long.valueOf(key));
            deleteLocalPreviewAndThumbnail(item);
            familyItemsMetadata.deleteItem(Long.valueOf(key));
            return 0;
        } catch(NumberFormatException nfe) {
            Log.error(TAG_LOG, "Invalid format for item key: " + key, nfe);
            throw new NonBlockingSyncException(10,
                "Cannot update metadata table");
        }
    }

    /**
     * Change applies to items in the metadata table as follows:
     * --> Insert operations correspond to item addition into the table
     * --> Delete operations correspond to item deletion from the table
     * --> Replace operations correspond to item update
     *
     * @param syncItems vector of SyncItem objects
     * @throws SyncException if an internal error occurs
     */
    @Override
    public void applyChanges(Vector syncItems) throws SyncException {
        try {
            // Opened once for the whole batch and closed in the outer finally, even when building
            // or running the operations fails.
            metadataTable.open();

            // operations and operationItems are parallel: the operation at index i belongs to the
            // sync item at index i in the other vector.
            Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();
            Vector<SyncItem> operationItems = new Vector<SyncItem>();
            for (int i = 0 ; i < syncItems.size() ; ++i) {
                SyncItem syncItem = (SyncItem)syncItems.elementAt(i);
                try {
                    // State 'N' queues an insert and 'U' an update; every other state is treated
                    // as a delete.
                    if(syncItem.getState() == 'N') {
                        createAddOperation(syncItem, operations);
                    } else if(syncItem.getState() == 'U') {
                        createUpdateOperation(syncItem, operations);
                    } else {
                        // The delete is queued before the local files are removed, so a failure in
                        // getItem or in file removal still leaves the delete in the batch.
                        createDeleteOperation(syncItem.getKey(), operations);
                        Tuple item = familyItemsMetadata.getItem(Long.valueOf(syncItem.getKey()));
                        deleteLocalPreviewAndThumbnail(item);
                    }
                } catch (Exception e) {
                    // A failing item is logged and skipped, and the rest of the batch goes on.
                    Log.error(TAG_LOG, "Non blocking exception while applying change", e);
                }
                // The sync item is recorded only if its create call added an operation. For
                // example, with A (insert queued) followed by B (update threw), operations holds 1
                // entry and operationItems holds [A], so B never shifts the pairing.
                if (operations.size() > operationItems.size()) {
                    operationItems.addElement(syncItem);
                }
            }
            // failed starts as every operation. An exception other than BulkOperationException
            // therefore leaves all operations unpublished. Success empties it, and a
            // BulkOperationException narrows it to the operations the exception reports.
            Vector<Table.BulkOperation> failed = operations;
            try {
                metadataTable.bulkOperations(operations);
                failed = new Vector<Table.BulkOperation>();
            } catch (Table.BulkOperationException exc) {
                Log.error(TAG_LOG, "Failed to apply operations", exc);
                failed = exc.getFailedOperations();
            } catch (Exception exc) {
                Log.error(TAG_LOG, "Failed to apply operations", exc);
            } finally {
                // Publish results of each operation in the vector
                for (int i = 0 ; i < operations.size() ; ++i) {
                    Table.BulkOperation bulkOperation = operations.elementAt(i);
                    SyncItem syncItem = operationItems.elementAt(i);
                    Tuple item = bulkOperation.getTuple();
                    // Operations the table could not apply are neither given a status nor published.
                    if (failed.contains(bulkOperation)) {
                        continue;
                    }
                    if(syncItem.getState() == 'N') {
                        // For inserts, the sync item's key is replaced with the tuple key set by
                        // the table insert, and a FamilyItemAdded message is posted.
                        syncItem.setKey(item.getKey().toString());
                        itemAdded(item);
                    }
                    syncItem.setSyncStatus(0);
                    if(syncItem.getState() == 'N' || syncItem.getState() == 'U') {
                        // Deletes get status 0 but are not passed to itemReceived; itemReceived
                        // does nothing in this class anyway.
                        itemReceived(item, syncItem.getSyncStatus());
                    }
                }
            }
        } catch (IOException ioe) {
            // If the table cannot be opened, no operation is run and nothing is published.
            Log.error(TAG_LOG, "Cannot access metadata table", ioe);
        } finally {
            try {
                // Errors on close are ignored, so they cannot mask the result of the batch.
                metadataTable.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean exchangesBinaries() {
        // Only metadata is exchanged; no item binaries are transferred.
        return false;
    }

    @Override
    public void cancel() {
    }

    private void createAddOperation(SyncItem syncItem,
                                    Vector<Table.BulkOperation> operations) {
        // The tuple is filled with no previous tuple and queued as an insert; its key is read only
        // after the bulk run.
        Tuple item = familyItemsMetadata.createEmptyTuple();
        populateTupleWithMetadata(item, null, (MediaSyncItem) syncItem);
        // operation 0: insert
        operations.addElement(metadataTable.new BulkOperation(Table.BulkOperation.INSERT, item));
    }

    private void createUpdateOperation(SyncItem syncItem,
                                       Vector<Table.BulkOperation> operations) {
        try {
            // A key that is not a number throws NonBlockingSyncException, which the per-item catch
            // in applyChanges logs, so the item gets no operation.
            Long key = Long.parseLong(syncItem.getKey());
            Tuple item = familyItemsMetadata.getItem(key);
            populateTupleWithMetadata(item, familyItemsMetadata.getItem(key), (MediaSyncItem)syncItem);
            // operation 1: update
            operations.addElement(metadataTable.new BulkOperation(Table.BulkOperation.UPDATE, item));
        } catch (NumberFormatException nfe) {
            Log.error(TAG_LOG, "Invalid format for item key: " + syncItem.getKey(), nfe);
            throw new NonBlockingSyncException(10,
                    "Cannot update metadata table");
        }
    }

    private void createDeleteOperation(String key, Vector<Table.BulkOperation> operations) {
        try {
            // operation 2: delete
            operations.addElement(metadataTable.new BulkOperation(Table.BulkOperation.DELETE, key));
        } catch(NumberFormatException nfe) {
            Log.error(TAG_LOG, "Invalid format for item key: " + key, nfe);
        }
    }

    @Override
    public Tuple refreshItemMetadata(Tuple tuple) {
        // Defaults to notifying listeners of the change.
        return refreshItemMetadata(tuple, true);
    }

    @Override
    public Tuple refreshItemMetadata(Tuple tuple, boolean notifyChanges) {
        // Reads the guid column and fetches that single item from the server. The stored tuple is
        // rewritten only when the response has an item with a metadata object. Otherwise, or on
        // any exception (which is logged), the input tuple is returned unchanged.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshItemMetadata " + tuple.getKey());
        }
        String guid = tuple.getStringFieldOrNullIfUndefined(metadataTable.getColIndexOrThrow("guid"));
        try {
            SapiSyncHandler handler = createSapiSyncHandler(configuration);
            SapiRemoteItemsRetriever retriever = createSapiRemoteItemsRetriever(handler);
            SapiRemoteItemsRetriever.RemoteItemInfo originalInfo = retriever.getItem(guid);
            if ((originalInfo!= null) // the item has been found
                && (originalInfo.singleItem != null) // it contains a SapiOriginal object
                && (originalInfo.singleItem.item != null) // it contains a metadata object
                ) {
                // The sync item is created in state 'U' with the local key, so updateItemInternal
                // can find the row by parsing that key.
                SyncItem item = createSyncItem(String.valueOf((Object) tuple.getKey()),
                        this.getType(), 'U', null, originalInfo.singleItem.item,
                        originalInfo.singleItem.serverUrl);
                tuple = updateItemInternal(item, notifyChanges);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, ()->"Failed to refresh metadata for guid: " + guid, e);
        }
        return tuple;
    }

    /**
     * Refresh only the item, thumbnail and preview remote URLs, and update the
     * stored transcoding status when it has changed.
     */
    @Override
    public TranscodedVersion refreshItemTemporaryMetadata(Tuple tuple) {
        // Returns null when the server lookup finds nothing usable or throws. In that case only
        // the lookup error is logged, and the transcoding table is left untouched.
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshItemMetadata " + tuple.getKey());
        }
        String guid = tuple.getStringFieldOrNullIfUndefined(metadataTable.getColIndexOrThrow("guid"));
        TranscodedVersion version = null;
        try {
            SapiSyncHandler handler = createSapiSyncHandler(configuration);
            SapiRemoteItemsRetriever retriever = createSapiRemoteItemsRetriever(handler);
            SapiRemoteItemsRetriever.RemoteItemInfo originalInfo = retriever.getItem(guid);
            if ((originalInfo!= null) // the item has been found
                && (originalInfo.singleItem != null) // it contains a SapiOriginal object
                && (originalInfo.singleItem.item != null) // it contains a metadata object
            ) {
                SyncItem item = createSyncItem(String.valueOf((Object) tuple.getKey()),
                        this.getType(), 'U', null, originalInfo.singleItem.item,
                        originalInfo.singleItem.serverUrl);
                version = updateItemTemporaryMetadataInternal(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error(TAG_LOG, ()->"Failed to refresh metadata for guid: " + guid, e);
        }

        // Update the transcoding status on the "transcoding" table, just in case
        // there has been a change
        TranscodingRelation relation = new TranscodingRelation();
        // Only guids that already have a status row are updated, and only when the status changed.
        // For example, stored "pending" and new "done" writes "done", while no stored status
        // writes nothing.
        String status = relation.getTranscodingStatusForGuid(guid);
        // only items that already have a status in the table are updated
        if (version != null && status != null) {
            String newStatus = version.getStatus();
            if (!status.equals(newStatus)) {
                relation.createOrUpdateTranscodingStatus(guid, newStatus);
            }
        }
        return version;
    }

    /**
     * Protected factory so a subclass can supply a different handler for both refresh paths.
     */
    protected SapiSyncHandler createSapiSyncHandler(Configuration configuration) {
        return new SapiSyncHandler(configuration);
    }

    /**
     * Intentionally a no-op hook in this class; callers still invoke it after adds and updates.
     */
    private void itemReceived(Tuple item, int status) {
    }

    private void itemAdded(Tuple item) {
        // The key is cast to Long, so the tuple must carry the key set by the table insert.
        Bus.getInstance().sendMessage(new FamilyItemAdded((Long)item.getKey()));
    }

    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item) {
        // The downloader gets both directories, the table and this source, which supplies the
        // thumbnail and preview paths.
        return new ItemPreviewDownloader(item, metadataTable, tempDataDirectory, thumbnailsDataDirectory, this);
    }

    private void populateTupleWithMetadata(Tuple item, Tuple previousItem, MediaSyncItem syncItem) {
        // Family fields are written first, then the typed filler runs on the same tuple and can
        // read or overwrite them.
        populateTupleWithFamilyMetadata(item, syncItem);
        populateTupleWithTypedMetadata(item, previousItem, syncItem);
    }

    private void populateTupleWithTemporaryMetadata(Tuple item, MediaSyncItem syncItem) {
        MediaJSONObject mediaJSONObject = syncItem.getMediaJSONObject();
        // Index 0 of the extracted URLs holds the thumbnail URL and index 1 the preview URL.
        String[] transcodedUrls = ThumbnailsUtil.extractThumbnailsUrls(mediaJSONObject);
        item.setField(item.getColIndexOrThrow("item_remote_url"), mediaJSONObject.getUrl());
        item.setField(item.getColIndexOrThrow("thumbnail_remote_url"), transcodedUrls[0]);
        item.setField(item.getColIndexOrThrow("preview_remote_url"), transcodedUrls[1]);
    }

    private void populateTupleWithFamilyMetadata(Tuple item, MediaSyncItem syncItem) {
        MediaJSONObject mediaJSONObject = syncItem.getMediaJSONObject();
        item.setField(item.getColIndexOrThrow("media_type"),
                mediaJSONObject.getMediaType());
        item.setField(item.getColIndexOrThrow("owner"),
                mediaJSONObject.getOwner());
        item.setField(item.getColIndexOrThrow("posting_date"),
                mediaJSONObject.getPostingDate());
    }

    private void populateTupleWithTypedMetadata(Tuple item, Tuple previousItem, MediaSyncItem syncItem) {
        // The filler is picked by the media type in the server JSON; its second argument is passed
        // as null.
        MediaTypePluginManager.createTupleFiller(syncItem.getMediaJSONObject().getMediaType(), null, mediaUtils)
                .populateTupleWithMetadata(item, previousItem, syncItem);
    }

    protected void deleteLocalPreviewAndThumbnail(Tuple item) {
        // Only columns that are defined are deleted, so a missing thumbnail or preview is skipped
        // without error.
        int colIndex = item.getColIndexOrThrow("thumbnail_path");
        if(!item.isUndefined(colIndex)) {
            String thumbnailPath = item.getStringField(colIndex);
            deleteFile(thumbnailPath);
        }

        colIndex = item.getColIndexOrThrow("preview_path");
        if(!item.isUndefined(colIndex)) {
            String previewPath = item.getStringField(colIndex);
            deleteFile(previewPath);
        }
    }

    private void deleteFile(String filePath) {
        if (Log.isLoggable(Log.DEBUG)) Log.debug(TAG_LOG, "deleteFile: " + filePath);
        filePath = extractFileNameFromUrl(filePath);
        if (filePath != null) {
            try {
                FileAdapter file = new FileAdapter(filePath);
                file.delete();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot remove file " + filePath, e);
            }
        }
    }

    private String extractFileNameFromUrl(String url) {
        if (url != null && url.startsWith("file://")) {
            return url.substring("file://".length());
        }
        return url;
    }

    //----------------------------------------------------------------------------------------------
    // SapiSyncSource interface
    //----------------------------------------------------------------------------------------------

    @Override
    public SapiSyncItem createSyncItem(String key, String type, char state, String parent,
            JSONObject json, String url) throws JSONException {
        // Always creates a MediaSyncItem; the casts to MediaSyncItem elsewhere in this class rely
        // on this.
        return new MediaSyncItem(key, type, state, parent, json, url);
    }

    @Override
    public String getItemLuid(String aGuid) {
        // Returns the local key as a string, or null when no tuple has this guid.
        Tuple item = familyItemsMetadata.getItemWithGuid(aGuid);
        return (item != null) ? String.valueOf((Object) item.getKey()) : null;
    }

    @Override
    public ArrayList<String> getAllItemsGuids() {
        return MediaMetadataUtils.getAllItemsGuids(familyItemsMetadata.getMetadataTable());
    }

    @Override
    public SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler) {
        // The retriever is limited to the supported origins and also gets the pending origins.
        return new FamilyRemoteItemsRetriever(sapiSyncHandler, getSupportedOrigins(), getPendingOrigins());
    }

    /**
     * Returns the origins whose items are supported by the family source
     */
    @Override
    public Vector<String> getSupportedOrigins() {
        // A new vector is built on each call with five origins, so callers may modify it.
        Vector<String> supportedOrigins = new Vector<String>();

        supportedOrigins.add("omh");
        supportedOrigins.add("facebook");
        supportedOrigins.add("dropbox");
        supportedOrigins.add("gmail");
        supportedOrigins.add("instagram");

        return supportedOrigins;
    }

    //----------------------------------------------------------------------------------------------
    // Thumbnails helper methods
    //----------------------------------------------------------------------------------------------

    /**
     * Get the ThumbnailPath corresponding to the specified tuple for the
     * FamilySource. Returns the corresponding local file path based on the configured directories
     */
    @Override
    public String getThumbnailPathForItem(Tuple item) {
        // Derived from the key alone: key 42 gives "<thumbnailsDataDirectory>/thumb_small_42_v10",
        // whether or not the file exists.
        return composeThumbnailFullName(item.getKey().toString());
    }

    /**
     * Get the PreviewPath corresponding to the specified tuple for the
     * FamilySource. Returns the corresponding local file path based on the configured directories
     */
    @Override
    public String getPreviewPathForItem(Tuple item) {
        // Key 42 gives "<thumbnailsDataDirectory>/thumb_preview_42_v10"; previews share the
        // thumbnails directory.
        return composePreviewFullName(item.getKey().toString());
    }

    public String composePreviewFullName(String luid) {
        String directory = thumbnailsDataDirectory;
        String filePath = composePreviewFileName(luid);
        return composeFileFullName(filePath, directory);
    }

    public String composePreviewFileName(String luid) {
        return composeThumbFileName(PREVIEW_SUFFIX, luid);
    }

    private String composeThumbnailFullName(String luid) {
        String directory = thumbnailsDataDirectory;
        String filePath = composeThumbnailFileName(luid);
        return composeFileFullName(filePath, directory);
    }

    public String composeThumbnailFileName(String luid) {
        return composeThumbFileName(THUMBNAIL_SUFFIX, luid);
    }

    /**
     * A slash is added only when one is missing: "/data/thumbs" and "thumb_small_7_v10" give
     * "/data/thumbs/thumb_small_7_v10". imagesPath must not be null, since endsWith is called on
     * it.
     */
    public String composeFileFullName(String fileName, String imagesPath) {

        StringBuffer path = new StringBuffer();

        path.append(imagesPath);

        if (!imagesPath.endsWith("/")) {
            path.append("/");
        }
        path.append(fileName);
        return path.toString();
    }

    /**
     * Builds "thumb_<suffix>_<luid>_v10", for example "thumb_small_42_v10". luid is appended
     * through its toString.
     */
    protected String composeThumbFileName(String sizeSuffix, Object luid) {
        StringBuffer fileKey = new StringBuffer();

        fileKey.append("thumb_");
        fileKey.append(sizeSuffix);
        fileKey.append("_");
        fileKey.append(luid);
        fileKey.append("_v");
        fileKey.append("10");

        return fileKey.toString();
    }
}
