/*
 * Thumbnail view for a video item that adds a duration label to the base media thumbnail and loads
 * its image from the MediaStore mini video thumbnail. setItemMetadata lets the base class bind
 * first, then posts the label update to the UI thread, dropping it if the bind token is no longer
 * valid; reset clears the label before the base reset. The other overrides tell the base class
 * which layout, image view, placeholder and selection overlay to use.
 */
package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.TextView;

import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.collection.VideoMetadataItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;

public class VideoThumbnailView extends MediaThumbnailView {

    public VideoThumbnailView(Activity context) {
        super(context);
    }

    /**
     * Display an item in the view and show its video duration.
     *
     * @param item : the item metadata object
     * @param token : a BindToken to be checked to know if this call is not
     * deprecated
     */
    @Override
    public void setItemMetadata(final MetadataItem item, final ThumbnailView.BindToken token) {
        super.setItemMetadata(item, token);
        // The label is set on the UI thread because view changes must happen there, and it is
        // deferred so the token is checked when it actually runs.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A null token means the caller does not track rebinding, so the update always
                // applies; an invalid token means the view was rebound to another item meanwhile.
                if (token != null && !token.isValid()) {
                    return;
                }
                setItemInternal(item);
            }
        });
    }

    private void setItemInternal(MetadataItem item) {

        if (item instanceof VideoMetadataItem) {
            VideoMetadataItem videoItem = (VideoMetadataItem) item;
            int duration = videoItem.getVideoDuration();
            // A zero or negative duration leaves the label as it was, which is empty after reset.
            if (duration > 0) {
                TextView durationLabel = (TextView) findViewById(R.id.videothumbnail_lblduration);
                // The label may be absent from the inflated layout, in which case nothing is
                // shown.
                if (durationLabel != null) {
                    durationLabel.setText(StringUtil.getStringDuration(duration));
                }
            }
        }

    }

    /**
     * Reset the text fields of this view
     */
    @Override
    public void reset() {
        // The label is cleared before the base reset so a recycled view never shows the previous
        // item's duration.
        TextView durationLabel = (TextView) findViewById(R.id.videothumbnail_lblduration);
        if (durationLabel != null) {
            durationLabel.setText("");
        }
        super.reset();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.gallavio.android.source.media.MediaThumbnailView#
     * getThumbnailFixedImageResourceId()
     */
    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.gallavio.android.source.media.MediaThumbnailView#
     * getThumbnailImageResourceId()
     */
    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.videothumbnail_imgthumb;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.gallavio.android.source.media.MediaThumbnailView#getLayoutResourceId
     * ()
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwvideothumbnail;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.gallavio.android.source.media.MediaThumbnailView#
     * getThumbnailFromProvider(long)
     */
    @Override
    protected Bitmap getThumbnailFromProvider(long itemID) {
        // Asks MediaStore for the mini-kind thumbnail of the video with this MediaStore id, using
        // default decoding options.
        return MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(), itemID,
                MediaStore.Video.Thumbnails.MINI_KIND, null);

    }

    /*
     * (non-Javadoc)
     *
     * @see com.gallavio.android.source.media.MediaThumbnailView#getPlaceHolderResourceId()
     */
    @Override
    protected int getPlaceHolderResourceId() {
        return R.drawable.common_imgvideo;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.gallavio.android.source.media.MediaThumbnailView#getSelectedOverlayLayout()
     */
    @Override
    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlaygallery;
    }

}
