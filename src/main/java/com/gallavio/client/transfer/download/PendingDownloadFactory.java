package com.gallavio.client.transfer.download;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

/**
 * Builds the PendingDownload of a metadata item, with the directory its file goes to.
 */
public class PendingDownloadFactory {

    /**
     * A remote change of an item already on the device: the file is replaced in its directory.
     */
    public static PendingDownload createAutoDownload(Tuple item, int refreshableId, String directory) {
        return create(item, refreshableId, false, false, directory);
    }

    /**
     * An item the user saves to the device; forced when the bandwidth saver is overridden.
     */
    public static PendingDownload createManualDownload(Tuple item, int refreshableId, boolean forced, String directory) {
        return create(item, refreshableId, true, forced, directory);
    }

    private static PendingDownload create(Tuple item, int refreshableId, boolean manual,
            boolean forced, String directory) {
        PendingDownload pendingDownload = new PendingDownload();
        pendingDownload.setItemId((Long) item.getKey());
        pendingDownload.setRefreshableId(refreshableId);
        Long date = MediaMetadataUtils.getItemLongValue("creation_date", item);
        pendingDownload.setDate(date != null ? date : 0L);
        pendingDownload.setMediaType(MediaMetadataUtils.getMediaMetadataType(item));
        pendingDownload.setForcedDirectory(directory);
        pendingDownload.setManual(manual);
        pendingDownload.setForced(forced);
        Long size = MediaMetadataUtils.getItemSize(item);
        pendingDownload.setLargeItem(size != null
                && size > Controller.getInstance().getCustomization().getMaxAllowedFileSizeThresholdForBWS());
        return pendingDownload;
    }
}
