package com.gallavio.client.transfer.upload;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

/**
 * Builds the PendingUpload of a metadata item for each kind of upload request.
 */
public class PendingUploadFactory {

    /**
     * An item found on the device (auto import, share from another app).
     */
    public static PendingUpload createAutoUpload(Tuple item, int refreshableId) {
        return create(item, refreshableId, false, false, false, false);
    }

    /**
     * An item the user asked to upload; it goes before the automatic ones.
     */
    public static PendingUpload createManualUpload(Tuple item, int refreshableId, boolean forced) {
        return create(item, refreshableId, true, forced, false, false);
    }

    /**
     * An item found by a device scan; it goes after the other ones.
     */
    public static PendingUpload createLowPriorityUpload(Tuple item, int refreshableId) {
        return create(item, refreshableId, false, false, true, false);
    }

    /**
     * An item that neither a pause nor a low battery may hold back; it goes first.
     */
    public static PendingUpload createPauseForcedUpload(Tuple item, int refreshableId, boolean forced) {
        return create(item, refreshableId, true, forced, false, true);
    }

    private static PendingUpload create(Tuple item, int refreshableId, boolean manual,
            boolean forced, boolean lowPriority, boolean pauseForced) {
        PendingUpload pendingUpload = new PendingUpload();
        pendingUpload.setItemId((Long) item.getKey());
        pendingUpload.setRefreshableId(refreshableId);
        pendingUpload.setDate(getDate(item));
        pendingUpload.setMediaType(MediaMetadataUtils.getMediaMetadataType(item));
        pendingUpload.setManual(manual);
        pendingUpload.setForced(forced);
        pendingUpload.setLargeItem(isLargeItem(item));
        pendingUpload.setLowPriority(lowPriority);
        pendingUpload.setPauseForced(pauseForced);
        return pendingUpload;
    }

    static long getDate(Tuple item) {
        Long date = MediaMetadataUtils.getItemLongValue("creation_date", item);
        return date != null ? date : 0L;
    }

    /**
     * Items over the bandwidth saver threshold wait for WiFi when large items need WiFi.
     */
    static boolean isLargeItem(Tuple item) {
        Long size = MediaMetadataUtils.getItemSize(item);
        return size != null && size > Controller.getInstance().getCustomization().getMaxAllowedFileSizeThresholdForBWS();
    }
}
