package com.gallavio.client.ui.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.sapi.models.label.Point;
import com.gallavio.storage.Tuple;

public interface ThumbnailView {

    void setOnClickListener(OnClickListener listener);
    void setOnLongClickListener(OnLongClickListener listener);
    /**
     * Returns a token with the same itemId of the bitmap that this ThumbnailView is currently
     * trying to download (and set). If the download started via setThumbnailPath(String, BindToken)
     * is not finished yet, when the token is returned it will be invalidated.
     * @param itemId
     * @return a token with the same itemId of the bitmap that this ThumbnailView is currently
     * trying to download (and set).
     */
    BindToken getBindToken(final Long itemId);

    void setMissingThumbnailHandler(MissingThumbnailHandler handler);
    void setMarksEnabled(boolean marksEnabled);

    int getThumbWidth();
    int getThumbHeight();
    boolean isThumbnailBigEnough(String thumbPath);
    void setPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom);
    void setThumbnailPath(@Nullable String thumbnailPath, final BindToken bindToken);
    @Deprecated
    void setItemMetadata(Tuple item, RefreshablePlugin sourceInfo);
    /**
     * The associated source view calls this method to set item metadata information. The bindtoken
     * allows gaining confidence that data is for the right thumbnail (bind validation)
     * @param metadataItem the metadata holding all relevant data
     * @param bindToken a token guaranteeing that data is for the right thumbnail (bind validation)
     */
    void setItemMetadata(MetadataItem metadataItem, final BindToken bindToken);
    void setItemSelected(boolean selected);
    Object/*View*/ getThumbnailView();
    Long getItemId();
    Tuple getItem();
    boolean isItemSelected();
    void updateDownloadMarkStatus(DownloadMarkStatus downloadMarkStatus);
    //Restore the view to its initial state, unbinding any tuple/bitmap data that it may have bind
    void reset();
    void setHighlighted(boolean highlighted);
    /**
     * Set the boundaries of this ThumbnailView center
     * @param min left-up boundary
     * @param max right-bottom boundary
     */
    void setCenterBoundary(@NonNull Point min, @NonNull Point max);

    /**
     * A handler for missing thumbnails
     */
    interface MissingThumbnailHandler {
        void handleMissingThumbnailForItem(Tuple item);
    }

    /**
     * Ties an asynchronous thumbnail or metadata result to the item it was requested for. Callers
     * check isValid() before applying a result.
     */
    class BindToken {

        private Long itemId;
        /**
         * Volatile, so a call to invalidate() on one thread is seen by another thread that checks
         * isValid().
         */
        private volatile boolean valid;

        /**
         * A token starts valid. No method makes it valid again after invalidate().
         */
        public BindToken(final Long itemId) {
            this.itemId = itemId;
            valid = true;
        }

        public void invalidate() {
            this.valid = false;
        }

        public boolean isValid() {
            return valid;
        }

        public Long getItemId() {
            return itemId;
        }
    }

    /**
     * Drives the download mark. NONE means no mark is shown.
     */
    enum DownloadMarkStatus {
        NONE, SCHEDULED_FOR_DOWNLOAD, DOWNLOADING
    }
}
