package com.gallavio.android.mediatype.video;

import android.app.Activity;

/**
 * A video thumbnail used as the cover of a label: it fills the cover area given to it instead
 * of being squared.
 */
public class VideoLabelCoverThumbnailView extends VideoThumbnailView {

    public VideoLabelCoverThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected int[] assignMeasuredDimensions(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[] { widthMeasureSpec, heightMeasureSpec };
    }
}
