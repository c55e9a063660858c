package com.gallavio.android.mediatype.picture;

import android.app.Activity;

import com.gallavio.android.mediatype.video.VideoThumbnailView;

/**
 * A video thumbnail of the mosaic, which mixes pictures and videos: like the picture mosaic
 * thumbnail, it takes the height its cell gives it, and it shows the video duration.
 */
public class VideoMosaicThumbnailView extends VideoThumbnailView {

    public VideoMosaicThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected int[] assignMeasuredDimensions(int widthMeasureSpec, int heightMeasureSpec) {
        return new int[] { widthMeasureSpec, heightMeasureSpec };
    }
}
