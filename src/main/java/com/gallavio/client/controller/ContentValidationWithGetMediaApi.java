/*
 * Collects the guids of local items whose upload content status is one of two pending values and
 * asks the server for their status field in one request. Each answer is written back as a numeric
 * upload content status. Items still pending make call return true. Other answers are passed to
 * ItemUploadStatusManager, which has a separate path for F.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemUploadStatusManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.concurrent.Callable;

/**
 * Content validation for servers without the validation status API: the status of the items
 * sent for validation is read from their metadata (media get, field "status") and handled as
 * {@link ContentValidation} does.
 */
public class ContentValidationWithGetMediaApi implements Callable<Boolean> {

    private static final String TAG_LOG = ContentValidationWithGetMediaApi.class.getSimpleName();

    private final RefreshablePlugin refreshablePlugin;
    private final Controller controller;

    public ContentValidationWithGetMediaApi(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
        this.controller = controller;
    }

    /**
     * @return true if an item is still being validated, so the validation must run again
     */
    @Override
    public Boolean call() throws Exception {
        boolean stillValidating = false;
        Table contentTable = refreshablePlugin.getMetadataTable();
        JSONArray ids = new JSONArray();
        // Declared outside the try so finally can close the result even when reading the rows
        // throws.
        QueryResult itemsToValidate = null;
        try {
            QueryFilter filter = contentTable.createQueryFilter();
            // 4 not yet validated, 8 async upload in progress
            filter.addValueFilter(contentTable.getColIndexOrThrow("upload_content_status"), false, 0, MediaMetadata.ITEM_NOT_YET_VALIDATED);
            filter.addValueFilter(contentTable.getColIndexOrThrow("upload_content_status"), false, 0, MediaMetadata.ITEM_ASYNC_UPLOAD_IN_PROGRESS);
            contentTable.open();
            itemsToValidate = contentTable.query(filter);
            while (itemsToValidate.hasMoreElements()) {
                ids.put(MediaMetadataUtils.getItemGuid(itemsToValidate.nextElement()));
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Cannot query items to validate", e);
            // A query failure returns false, the same as having nothing to validate.
            return false;
        } finally {
            if (itemsToValidate != null) {
                itemsToValidate.close();
            }
        }
        // When nothing is pending, the server is not called.
        if (ids.length() == 0) {
            return false;
        }

        JSONArray fields = new JSONArray();
        fields.put("status");
        SapiSyncHandler.FullSet items = new SapiSyncHandler(controller.getConfiguration())
                .getItems(ids, fields, null, null);
        // With no items array there is nothing to apply, and false is returned even though items
        // were pending locally.
        if (items.items == null) {
            return false;
        }
        for (int i = 0; i < items.items.length(); i++) {
            JSONObject item = items.items.getJSONObject(i);
            try {
                // A missing status reads as the empty string, which maps to 2. An item that fails
                // is logged, and the loop goes on with the others.
                if (handleItem(item.getString("id"), item.optString("status", ""))) {
                    stillValidating = true;
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, () -> "Cannot handle the validation of item " + item.optString("id"), e);
            }
        }
        return stillValidating;
    }

    private boolean handleItem(String guid, String status) throws Exception {
        // Computed first, so an unknown status throws before the table is touched; the caller logs
        // it and skips the item.
        long uploadContentStatus = getUploadContentStatus(status);
        Table contentTable = refreshablePlugin.getMetadataTable();
        Tuple itemTuple = MediaMetadataUtils.getItemFromGuid(guid, contentTable);
        // A guid with no local row is ignored and does not count as pending.
        if (itemTuple == null) {
            return false;
        }
        Long item = (Long) itemTuple.getKey();

        contentTable.open();
        // A new row keyed by the item carries the status field into update.
        Tuple tuple = contentTable.createNewRow(item);
        tuple.setField(contentTable.getColIndexOrThrow("upload_content_status"), uploadContentStatus);
        contentTable.update(tuple);

        // V and A map to 4 and 8, the two values the query filter selects, so these items are
        // found again on the next run and keep the validation going.
        if ("V".equals(status) || "A".equals(status)) {
            return true;
        }
        ItemUploadStatusManager itemUploadStatusManager = new ItemUploadStatusManager();
        // F goes to the async failure handler, which also gets the pending upload repository and
        // the plugin manager; every other known status goes to the general handler with its
        // numeric value.
        if ("F".equals(status)) {
            itemUploadStatusManager.handleUploadAsyncFailed(item, contentTable,
                    refreshablePlugin.getExcludedMetadataTable(), refreshablePlugin.getSyncSource(),
                    controller.getPendingUploadRepository(), controller.getRefreshablePluginManager());
        } else {
            itemUploadStatusManager.manageItemUploadStatus(item, uploadContentStatus, contentTable,
                    refreshablePlugin.getExcludedMetadataTable(), refreshablePlugin.getSyncSource());
        }
        return false;
    }

    /**
     * The server status of an item as the upload content status kept in the metadata.
     */
    private long getUploadContentStatus(String status) {
        // Null, empty or U give 2; an unlisted letter such as Z throws IllegalArgumentException.
        if (StringUtil.isNullOrEmpty(status) || "U".equals(status)) {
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
        }
        throw new IllegalArgumentException("Unknown status: " + status);
    }
}
