package com.gallavio.util;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Queues again the upload of items that are still only on the device, for actions that need them
 * on the cloud (share, add to album, cast).
 */
public class ItemUploadRescheduler {

    private static final String TAG_LOG = "ItemUploadRescheduler";

    private final Controller controller;

    public ItemUploadRescheduler(Controller controller) {
        this.controller = controller;
    }

    public boolean hasLocalItems(Collection<Long> itemsIds, RefreshablePlugin refreshablePlugin) {
        return MediaMetadataUtils.containsLocalOnlyItems(itemsIds, refreshablePlugin.getMetadataTable());
    }

    /**
     * Adds a manual upload for each of the items that is local only; the others are left alone.
     */
    public void rescheduleLocalItemUpload(Collection<Long> itemsIds, RefreshablePlugin refreshablePlugin) {
        Table metadataTable = refreshablePlugin.getMetadataTable();
        List<PendingUpload> pendingUploads = new ArrayList<>();
        for (Long itemId : itemsIds) {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, metadataTable);
            if (MediaMetadataUtils.isLocalOnlyItem(item)) {
                pendingUploads.add(PendingUploadFactory.createManualUpload(item, refreshablePlugin.getId(), false));
            }
        }
        Log.debug(TAG_LOG, () -> "Rescheduling upload of " + pendingUploads.size() + " local items");
        if (!pendingUploads.isEmpty()) {
            controller.getPendingUploadRepository().insertAll(pendingUploads);
        }
    }
}
