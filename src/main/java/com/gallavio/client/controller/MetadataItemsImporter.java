/*
 * Moves items from the excluded metadata table into the metadata table in batches, turning each
 * into a dirty offline item. importPaginated removes duplicate ids, cuts them into segments and,
 * on the io scheduler, hands each segment to importInTransaction, which emits the keys it managed
 * to import. For each id, prepareItemTuple reads the excluded row and rewrites its fields, then
 * importItemToDigitalLife inserts it into the metadata table, deletes the excluded row and reports
 * the import.
 */
package com.gallavio.client.controller;

import com.gallavio.client.monitor.ImportItemReporter;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MetadataItemsImporter {

    private static final String TAG_LOG = MetadataItemsImporter.class.getSimpleName();

    final RefreshablePlugin refreshablePlugin;
    final Controller controller;

    public MetadataItemsImporter(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.controller = controller;
    }

    /**
     * The chain is lazy and does nothing until subscribed. Example: ids [5, 5, 7, 9] with
     * segmentSize 2 become [5, 7, 9] after distinct, then segments [5, 7] and [9], so two lists
     * are emitted.
     */
    public Observable<List<Long>> importPaginated(Collection<Long> tempIds, int segmentSize) {
        return Observable
                .fromIterable(tempIds)
                .distinct()
                .buffer(segmentSize)
                .observeOn(Schedulers.io())
                .map(tempIdsSegment -> importInTransaction(tempIdsSegment));
    }

    /**
     * Imports the items one by one but wraps in a transaction to avoid wrong intermediate state
     * @param tempIdsSegment
     * @return List<Long> imported items ids
     */
    private List<Long> importInTransaction(List<Long> tempIdsSegment) {
        List<Long> importedIds = new ArrayList<>();
        Table metadataTable = refreshablePlugin.getMetadataTable();
        Table excludedMetadataTable = refreshablePlugin.getExcludedMetadataTable();
        // The transaction is begun only on metadataTable.
        try {
            metadataTable.open();
            excludedMetadataTable.open();
            metadataTable.beginTransaction();
            for (Long itemId : tempIdsSegment) {
                try {
                    Long newItemId = importItemToDigitalLife(itemId, excludedMetadataTable, metadataTable);
                    importedIds.add(newItemId);
                } catch (Exception e) {
                    Log.error(TAG_LOG, () -> "Failed to import item: " + itemId, e);
                }
            }
            metadataTable.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Failed to import items", ex);
        } finally {
            try {
                // Runs even when open or beginTransaction threw.
                metadataTable.endTransaction();
            } catch (IOException ignore) {}
        }
        return importedIds;
    }


    /**
     * Imports one item to Digital Life after converting it to an offline item
     * @param tempId
     * @param excludedMetadataTable
     * @param metadataTable
     * @return id for the newly added item
     * @throws Exception in case of exception
     */
    private Long importItemToDigitalLife(Long tempId, Table excludedMetadataTable, Table metadataTable)
            throws Exception {

        Tuple tempItemTuple = prepareItemTuple(tempId, excludedMetadataTable, metadataTable);
        // The row is inserted into metadataTable before it is deleted from the excluded table.
        metadataTable.insert(tempItemTuple);
        excludedMetadataTable.delete(tempId);

        ImportItemReporter reporterItem = new ImportItemReporter(controller.getMonitor(), controller.getLocalization(),
                controller);
        reporterItem.reportImport(true, refreshablePlugin);

        // Gives the key held by the inserted tuple, which is what importPaginated emits.
        return (Long) tempItemTuple.getKey();
    }

    /**
     * Prepares a TMP item for later inserting
     */
    private Tuple prepareItemTuple(Long tempId, Table excludedMetadataTable, Table metadataTable) {
        long timestamp = System.currentTimeMillis();
        Tuple tempItemTuple = MediaMetadataUtils.retrieveItemTuple(tempId, excludedMetadataTable);
        tempItemTuple.setField(tempItemTuple.getColIndexOrThrow("last_modified"), timestamp);
        tempItemTuple.setField(tempItemTuple.getColIndexOrThrow("dirty"), 1L);
        // Both dirty flags are set to 1.
        tempItemTuple.setField(tempItemTuple.getColIndexOrThrow("dirty_content"), 1L);
        // thumbnail and preview are removed to force new download
        tempItemTuple.setField(tempItemTuple.getColIndexOrThrow("thumbnail_path"), null);
        tempItemTuple.setField(tempItemTuple.getColIndexOrThrow("preview_path"), null);
        Folder offlineFolder = getFolders().retrieveOfflineFolder();
        if(offlineFolder != null) {
            // This column index is looked up in metadataTable, not in the tuple as above. When no
            // offline folder exists, the parent folder copied from the excluded row is kept.
            tempItemTuple.setField(metadataTable.getColIndexOrThrow("parent_folder_id"), offlineFolder.getId());
        }
        return tempItemTuple;
    }

    private Folders getFolders() {
        return controller.getRefreshablePluginManager().getFoldersSource().getFolders();
    }

}
