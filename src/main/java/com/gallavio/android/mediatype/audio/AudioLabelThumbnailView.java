/*
 * Builds its content from the vwaudiolabelcover layout and, on each bind, picks a color from the
 * item size through the Controller singleton. The color is applied on the UI thread to two divider
 * lines and the cover's indicator layer, and is skipped if the bind token has gone stale. Marks,
 * placeholder, real image and highlighting are all switched off, so the tint is the only per-item
 * change.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.ThumbnailView;
import com.jazz.androidsync.R;

/**
 * The AudioLabelThumbnailView shows an audio item as a cover label tinted
 * with the item's track color.
 */
public class AudioLabelThumbnailView extends MediaBaseThumbnailView {

    private ImageView imgCoverImage;
    private ImageView verticalLine1;
    private ImageView verticalLine2;

    public AudioLabelThumbnailView(Activity activity) {
        super(activity);
        // Label views never show selection marks.
        setMarksEnabled(false);
    }

    @Override
    public void setItemMetadata(MetadataItem item, ThumbnailView.BindToken bindToken) {
        super.setItemMetadata(item, bindToken);
        // Item size is the only input to the track color.
        final int size = item.getSize();
        // The color is taken from the Controller singleton instead of the activity's
        // AppInitializer used elsewhere.
        int color = Controller.getInstance().getCustomization().pickColorForTrackIcon(size);
        final int finalColor = color;
        final ThumbnailView.BindToken finalBindToken = bindToken;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A stale token means the view now shows another item, so the tint is skipped.
                if (finalBindToken != null && !finalBindToken.isValid()) {
                    return;
                }
                // SRC replaces the line backgrounds outright, while SRC_IN tints only the
                // indicator layer's shape.
                verticalLine1.getBackground().setColorFilter(finalColor, PorterDuff.Mode.SRC);
                verticalLine2.getBackground().setColorFilter(finalColor, PorterDuff.Mode.SRC);
                ((LayerDrawable) imgCoverImage.getBackground()).findDrawableByLayerId(R.id.audio_color_indicator).
                        setColorFilter(finalColor, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    @Override
    protected ImageView buildView(Activity activity) {

        final LayoutInflater myInflater = LayoutInflater.from(getContext());
        final View view = myInflater.inflate(R.layout.vwaudiolabelcover, null);

        imgCoverImage = (ImageView) view.findViewById(R.id.audiothumb_imgcover);
        verticalLine1 = (ImageView) view.findViewById(R.id.audiothumb_vertical_line1);
        verticalLine2 = (ImageView) view.findViewById(R.id.audiothumb_vertical_line2);

        // Fields are assigned before this post, so setItemMetadata can use them even if the view
        // is not attached yet.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                addView(view);
            }
        });
        return imgCoverImage;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long thumbnailId) {
        // No provider thumbnail for audio tracks
        return null;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        // Label mode doesn't show any placeholder
        return 0;
    }

    @Override
    public void setHighlighted(boolean highlighted) {
    }

    @Override
    public void showRealImage(ThumbnailView.BindToken bindToken) {
        // Label mode shows no real image
    }

}
