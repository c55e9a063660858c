/*
 * Checks with the server the validation state of items uploaded by one refreshable plugin, then
 * applies the outcome locally. call queries the plugin's metadata table with filters on
 * upload_content_status for the not-yet-validated and async-upload-in-progress values. It turns
 * the matching rows' guids into ids and asks the media client for all their statuses in one
 * request. handleItem writes the mapped status code back to each row and, unless the status is V
 * or A, passes the item to ItemUploadStatusManager. The boolean result says whether any item came
 * back as V or A.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemUploadStatusManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.sapi.client.media.IMediaClient;
import com.gallavio.sapi.models.media.ItemValidationStatus;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This class retrieves items have been sent for validation and handle the result
 *
 */
public class ContentValidation implements Callable<Boolean> {
    private static final String TAG_LOG = ContentValidation.class.getSimpleName();
    private final RefreshablePlugin refreshablePlugin;
    private final IMediaClient mediaClient;
    private final PendingUploadRepository pendingUploadRepository;
    private final RefreshablePluginManager refreshablePluginManager;

    /**
     * Constructor.
     *
     * @param refreshablePlugin
     *      The plugin to handle
     * @param mediaClient
     *      The media client for retrieving the validation status
     * @param pendingUploadRepository
     *      The repository
     * @param refreshablePluginManager
     *      refreshablePluginManager used for retrieving the required plugins
     *
     */
    public ContentValidation(RefreshablePlugin refreshablePlugin,
            IMediaClient mediaClient,
            PendingUploadRepository pendingUploadRepository,
            RefreshablePluginManager refreshablePluginManager) {
        this.refreshablePlugin = refreshablePlugin;
        this.mediaClient = mediaClient;
        this.pendingUploadRepository = pendingUploadRepository;
        this.refreshablePluginManager = refreshablePluginManager;
    }

    /**
     *  Load items from db for the given plugin, call media client to check if the status was changed and handle the result
     *
     * @return
     *      true if at least an item was handled, false otherwise
     */
    @Override
    public Boolean call() throws Exception {

        // Declared outside the try so the finally block can close the query result on every path,
        // including the early return when there are no ids.
        QueryResult itemsToValidate = null;
        boolean isItemHandled = false;

        Table contentTable = refreshablePlugin.getMetadataTable();
        try {
            itemsToValidate =  queryItemstoBeValidated(contentTable);
            List<Long> ids = getIdsList(itemsToValidate);
            // No rows, or a null result from a failed query, gives an empty id list, so call
            // returns false without contacting the server.
            if (ids.size() == 0) {
                return false;
            }

            List<ItemValidationStatus> statuses = mediaClient.getValidationStatus(ids);
            // Any exception from the request or from a single item, such as an unknown status,
            // jumps to the catch below and skips the remaining statuses; updates already made
            // stay, and the flag gathered so far is returned.
            for (ItemValidationStatus status : statuses) {
                if (handleItem(status)) {
                    isItemHandled = true;
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Failed to compute items to validate", e);
        } finally {
            if (itemsToValidate != null) {
                itemsToValidate.close();
            }
        }
        return isItemHandled;
    }

    private List<Long> getIdsList(QueryResult itemsToValidate) {
        List<Long> ids = new ArrayList<>();
        Tuple item;
        while ((itemsToValidate != null) && itemsToValidate.hasMoreElements()) {
            item = itemsToValidate.nextElement();
            // Guids are parsed with Long.valueOf, so a non-numeric guid throws
            // NumberFormatException, which call catches and logs.
            ids.add(Long.valueOf(MediaMetadataUtils.getItemGuid(item)));
        }
        return ids;
    }

    private QueryResult queryItemstoBeValidated(Table contentTable) {
        QueryFilter filter = contentTable.createQueryFilter();
        filter.addValueFilter(contentTable.getColIndexOrThrow("upload_content_status"),
                false, 0,
                MediaMetadata.ITEM_NOT_YET_VALIDATED);
        filter.addValueFilter(contentTable.getColIndexOrThrow("upload_content_status"),
                false, 0,
                MediaMetadata.ITEM_ASYNC_UPLOAD_IN_PROGRESS);
        // Failures to open or query the table are logged and reported as null, which call treats
        // the same as no items.
        try {
            contentTable.open();
            return contentTable.query(filter);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Cannot query items to validate", e);
            return null;
        }
    }

    private boolean handleItem(ItemValidationStatus status) {

        long uploadContentStatus = getNewStatusToSaveIntoDB(status.getStatus());
        Table contentTable = refreshablePlugin.getMetadataTable();
        Table excludedContentTable = refreshablePlugin.getExcludedMetadataTable();
        Tuple itemTuple = MediaMetadataUtils.getItemFromGuid(status.getId(), contentTable);
        Long item = (Long)itemTuple.getKey();
        SyncSource source = refreshablePlugin.getSyncSource();

        // The mapped status is written before any branching, so every returned item has its stored
        // status updated. For example, C is stored as 6 and then passed to manageItemUploadStatus
        // with 6.
        updateUploadStatus(item, uploadContentStatus);

        if (status.getStatus().equals("V") ||
                status.getStatus().equals("A")) {
            return true;
        } else {
            ItemUploadStatusManager itemUploadStatusManager = new ItemUploadStatusManager();
            // F goes to handleUploadAsyncFailed, which also receives the pending upload repository
            // and the plugin manager. Every other status that is not V or A, including U, C, I, X
            // and empty, goes to manageItemUploadStatus with the new code.
            if (status.getStatus().equals("F")) {
                itemUploadStatusManager.handleUploadAsyncFailed(item, contentTable, excludedContentTable, source, pendingUploadRepository, refreshablePluginManager);
            } else {
                itemUploadStatusManager.manageItemUploadStatus(item, uploadContentStatus, contentTable, excludedContentTable, source);
            }
            return false;
        }
    }

    // Maps the validation status returned by the server to the upload content status stored in the db
    private long getNewStatusToSaveIntoDB(String status) {
        // Null or empty and U both map to 2. An unmapped letter throws IllegalArgumentException,
        // which ends the loop in call.
        if (StringUtil.isNullOrEmpty(status)) {
            return 2L;
        } else if ("U".equals(status)) {
            return 2L;
        } else if ("V".equals(status)) {
            return 4L;
        } else if ("A".equals(status)) {
            return 8L;
        } else if ("C".equals(status)) {
            return 6L;
        } else if ("I".equals(status)) {
            return 5L;
        } else if ("X".equals(status)) {
            return 7L;
        } else if ("F".equals(status)) {
            return 3L;
        } else {
            throw new IllegalArgumentException("Unknown status: " + status);
        }
    }

    private void updateUploadStatus(Long item, long uploadContentStatus) {
        Table contentTable = refreshablePlugin.getMetadataTable();
        try {
            Tuple tuple;
            contentTable.open();
            // Only upload_content_status is set, on a row created for the item's key. Failures are
            // logged and swallowed, so handleItem goes on with its branching even if this write
            // fails.
            tuple = contentTable.createNewRow(item);
            tuple.setField(contentTable.getColIndexOrThrow("upload_content_status"), uploadContentStatus);
            contentTable.update(tuple);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Cannot update item metadata", e);
        }

    }
}
