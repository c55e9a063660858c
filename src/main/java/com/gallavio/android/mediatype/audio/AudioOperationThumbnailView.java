/*
 * Thumbnail for operation lists, inflated from the vwmusicthumbnail_operation layout. On each
 * bind, it fills the fixed image's background with a color from the item size, posted to the UI
 * thread behind a bind-token check. The view has no provider bitmap.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.collection.AudioMetadataItem;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.jazz.androidsync.R;

public class AudioOperationThumbnailView extends MediaThumbnailView {

    public AudioOperationThumbnailView(Activity activity) {
        super(activity);
        // Operation thumbnails never show selection marks.
        setMarksEnabled(false);
    }

    @Override
    public void setItemMetadata(MetadataItem item, ThumbnailView.BindToken bindToken) {
        super.setItemMetadata(item, bindToken);
        // Run the visual changes on ui thread
        runOnUiThread(() -> {
            // Skips coloring when the view was rebound to a different item meanwhile.
            if (bindToken != null && !bindToken.isValid()) {
                return;
            }
            setItemInternal(item);
        });

        // Runs on the calling thread straight after posting, so marks may update before the color
        // is applied.
        updateMarks();
    }

    private void setItemInternal(MetadataItem itemDetails) {
        // Non-audio items are left uncolored.
        if (itemDetails instanceof AudioMetadataItem) {
            Long size = new Long(itemDetails.getSize());
            setColorFromSize(size);
        }
    }

    /**
     * Public so callers can recolor directly; if the layout has no fixed image view, nothing
     * happens.
     */
    public void setColorFromSize(Long size) {
        ImageView imgView = (ImageView) findViewById(getThumbnailFixedImageResourceId());
        AppInitializer appInitializer = AppInitializer.i(getContext());
        int color = appInitializer.getCustomization().pickColorForTrackIcon(size);
        if (imgView != null) {
            imgView.setBackgroundColor(color);
        }
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return -1;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return R.id.musicthumbnail_fixedimgthumb;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long thumbnailId) {
        return null;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwmusicthumbnail_operation;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return -1;
    }
}
