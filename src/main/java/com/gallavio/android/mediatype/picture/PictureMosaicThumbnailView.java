package com.gallavio.android.mediatype.picture;

import android.app.Activity;

/**
 * A picture thumbnail of the mosaic: its height follows the height the adapter gives its cell,
 * so the picture keeps its aspect ratio instead of being squared.
 */
public class PictureMosaicThumbnailView extends PictureThumbnailView {

    public PictureMosaicThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected int[] assignMeasuredDimensions(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[] { widthMeasureSpec, heightMeasureSpec };
    }
}
