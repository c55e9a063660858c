package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemsDeleteTask;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.LabelsMembership;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.download.PendingDownload;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * It handles:<br/>
 * - Soft delete on db<br/>
 * - Cancel Uploads and Downloads<br/>
 * - Pause players to avoid errors<br/>
 * - Labels membership<br/>
 * - Delete on Cloud<br/>
 * - Refresh trigger<br/>
 * - Success notification
 */
public class DeleteItemsHandler {

    private static final String TAG_LOG = "DeleteItemsHandler";

    private final Table metadata;
    private final Table excludedMetadata;
    private final Controller controller;

    private final RefreshablePlugin refreshablePlugin;

    private final PendingUploadRepository pendingUploadRepository;
    private final PendingDownloadRepository pendingDownloadRepository;

    /**
     * Takes the pending upload and download repositories from the controller.
     */
    public DeleteItemsHandler(RefreshablePlugin refreshablePlugin, Controller controller) {
        this(refreshablePlugin, controller, controller.getPendingUploadRepository(), controller.getPendingDownloadRepository());
    }

    public DeleteItemsHandler(RefreshablePlugin refreshablePlugin,
                              Controller controller,
                              PendingUploadRepository pendingUploadRepository,
                              PendingDownloadRepository pendingDownloadRepository) {
        this.refreshablePlugin = refreshablePlugin;
        this.metadata = refreshablePlugin.getMetadataTable();
        this.excludedMetadata = refreshablePlugin.getExcludedMetadataTable();
        this.controller = controller;
        this.pendingUploadRepository = pendingUploadRepository;
        this.pendingDownloadRepository = pendingDownloadRepository;
    }

    /**
     * Deletes provided items from db and server
     * @param itemsIds id of the items to delete
     */
    public void deleteItems(Vector<Long> itemsIds) {
        // Returns at once; every step runs on a background thread.
        new DeleteItemsThread(itemsIds).start();
    }

    private class DeleteItemsThread extends Thread {

        private final Vector<Long> itemsIds;

        public DeleteItemsThread(Vector<Long> itemsIds) {
            this.itemsIds = itemsIds;
        }

        @Override
        public void run() {
            // Order matters. Rows are marked deleted and dirty first. removeItemsNotOnCloud must
            // run before deleteOnCloud, because it strips local-only ids from the vector so that
            // only the remaining ids reach the cloud task.
            DeleteItemsHandler.this.softDeleteOnDatabase(itemsIds);
            DeleteItemsHandler.this.cancelUploads(itemsIds);
            DeleteItemsHandler.this.cancelDownloads(itemsIds);
            DeleteItemsHandler.this.pausePlayers(itemsIds);
            DeleteItemsHandler.this.updateLabels(itemsIds);
            DeleteItemsHandler.this.removeItemsNotOnCloud(itemsIds);
            // The boolean result is not read, and the success notification below is sent either
            // way.
            DeleteItemsHandler.this.deleteOnCloud(itemsIds);
            DeleteItemsHandler.this.triggerRefresh();
            SuccessNotification.sendNew();
        }
    }

    private void softDeleteOnDatabase(Vector<Long> itemsIds) {
        // Marking the entries of the metadata table as deleted
        try {
            metadata.open();

            // All rows are updated in one bulk call instead of one write per item.
            Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>();
            for (Long item : itemsIds) {
                // NOTE: here it doesn't matter if this item has already been marked
                // as deleted, it is just marked once more

                //set update for local database
                Tuple t = metadata.createNewRow(item);
                t.setField(metadata.getColIndexOrThrow("deleted"), 1L);
                t.setField(metadata.getColIndexOrThrow("dirty"), 1L);
                ops.add(metadata.new BulkOperation(Table.BulkOperation.UPDATE, t));
            }
            // Any failure is only logged, and the later steps still run.
            metadata.bulkOperations(ops);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Soft deletion failed", e);
        }
    }

    private void updateLabels(Vector<Long> itemsIds) {

        //collects the labels of the deleted items, so their counters can be updated
        LabelsMembership labelsMembership = controller.getLabels().getLabelsMemberShip();

        // A set, so a label shared by several deleted items is recounted only once.
        Set<Long> updated = new HashSet<>();

        // Label ids are collected before membership rows are deleted, because they are looked up
        // by item guid from those rows.
        for (Long item : itemsIds) {

            //empty item, so I give up and go to next one
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(item, metadata);
            if (itemTuple == null)
                continue;

            //cannot label an item without GUID
            String guid = MediaMetadataUtils.getItemGuid(itemTuple);

            if (StringUtil.isNotNullNorEmpty(guid))
                updated.addAll(labelsMembership.getAllLabelsIdsFromItemGuid(guid));
        }

        //once I got all labels, now it's time to remove items from membership table
        Table membershipTable = labelsMembership.getTable();
        try {

            // open membership table
            membershipTable.open();
            // A failed delete for one item is only logged, so the transaction is still marked
            // successful for the other items.
            membershipTable.beginTransaction();

            for (Long item : itemsIds) {

                //empty item, so I give up and go to next one
                Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(item, metadata);
                if (itemTuple == null)
                    continue;

                //cannot label an item without GUID
                String guid = MediaMetadataUtils.getItemGuid(itemTuple);
                //nothing to update, as there's no membership to notify its removal
                if (!StringUtil.isNotNullNorEmpty(guid))
                    continue;

                try {
                    //prepare table for deletion
                    QueryFilter filter = membershipTable.createQueryFilter();
                    filter.addValueFilter(membershipTable.getColIndexOrThrow("item_guid"),
                            true, 0, guid);

                    // Delete from membership table
                    membershipTable.deleteMatching(filter);
                } catch (IOException e) {
                    //missing or corrupt membership table
                    //still, not a problem
                    Log.info(TAG_LOG, () -> "Unable to delete in the membership table: " + e.getMessage());
                }
            }

            membershipTable.setTransactionSuccessful();

        } catch (IOException e) {
            Log.error(TAG_LOG, () -> "Membership deletion failed", e);
        } finally {
            try {
                // Also runs when open or beginTransaction failed; any error here is ignored.
                membershipTable.endTransaction();
            } catch (IOException ioe) {
                //ignored
            }
        }

        //for all updated labels, we make sure they're up to date
        for (Long l : updated) {
            // Label counts are refreshed only after the membership transaction has ended.
            Controller.getInstance().getLabels().updateLabelCount(l);
        }
    }

    /**
     * Local-only items are removed from the device, then their ids are dropped from the caller's
     * vector. Ids with no tuple stay in the vector and still go to cloud deletion.
     */
    private void removeItemsNotOnCloud(Vector<Long> itemsIds) {
        List<Long> onlyLocalItems = new ArrayList<>();

        for (Long item : itemsIds) {

            //empty item, so I give up and go to next one
            Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(item, metadata);
            if (itemTuple == null)
                continue;

            if (!MediaMetadataUtils.isRemoteItem(itemTuple)) {
                if (Log.isLoggable(Log.INFO))
                    Log.info(TAG_LOG, () -> "Item is not on the cloud, skipping cloud deletion");

                onlyLocalItems.add(item);
                MediaMetadataUtils.removeFromDigitalLife(itemTuple, metadata, excludedMetadata);
            }
        }

        //note: this modifies the vector received from the caller
        itemsIds.removeAll(onlyLocalItems);
    }

    private void triggerRefresh() {
        // Trigger a refresh
        PlatformFactory.createRefreshScheduler().schedule(true, new ArrayList<Integer>());
    }

    /**
     * Runs the task synchronously on the current thread.
     */
    private boolean deleteOnCloud(Vector<Long> selectedItemsIds) {
        // delete these items
        ItemsDeleteTask itemsDeleteTask = new ItemsDeleteTask(selectedItemsIds, metadata, excludedMetadata, controller);
        itemsDeleteTask.run();
        return itemsDeleteTask.getSuccess();
    }

    private void cancelUploads(Vector<Long> itemsIds) {
        List<PendingUpload> pendingUploads = new ArrayList<>();

        // One PendingUpload per id, carrying only the item id and the refreshable id. If there is
        // no repository, nothing is cancelled.
        for (Long itemId : itemsIds) {
            // if an item that is being uploaded is deleted, the current upload should be canceled
            PendingUpload pendingUpload = new PendingUpload();
            pendingUpload.setItemId(itemId);
            pendingUpload.setRefreshableId(refreshablePlugin.getId());

            pendingUploads.add(pendingUpload);
        }

        if (pendingUploadRepository != null)
            pendingUploadRepository.deleteAll(pendingUploads);
    }

    private void cancelDownloads(Vector<Long> itemsIds) {
        List<PendingDownload> pendingDownloads = new ArrayList<>();

        // Same approach as cancelUploads, applied to pending downloads.
        for (Long itemId : itemsIds) {
            // if an item that is being downloaded is deleted, the current download should be canceled
            PendingDownload pendingDownload = new PendingDownload();
            pendingDownload.setItemId(itemId);
            pendingDownload.setRefreshableId(refreshablePlugin.getId());

            pendingDownloads.add(pendingDownload);
        }

        if (pendingDownloadRepository != null)
            pendingDownloadRepository.deleteAll(pendingDownloads);
    }

    /**
     * "Pause" the players that are in playing status on an item being deleted
     * and that have an empty playback.
     * Setting the player at paused state releases the underlying empty playback.
     */
    private void pausePlayers(Vector<Long> itemsIds) {

        // "Pause" the players whose item is going to be deleted.
        for (Long item : itemsIds) {
            // The player is fetched again for each item id.
            ItemPlayer player = refreshablePlugin.getItemPlayer();
            if (player != null && player.getStatus() == 2) {
                if (player.getCurrentItem().getId() == item && player.getPlayback().size() == 0) {
                    // The player is reading the item being deleted. Pause the player.
                    player.pause();
                }
            }
        }
    }
}
