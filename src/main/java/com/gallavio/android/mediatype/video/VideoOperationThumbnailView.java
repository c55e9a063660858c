package com.gallavio.android.mediatype.video;

import android.app.Activity;

/**
 * The video thumbnail of a transfer row.
 */
public class VideoOperationThumbnailView extends VideoThumbnailView {

    public VideoOperationThumbnailView(Activity activity) {
        super(activity);
        // Operation thumbnails never show marks.
        setMarksEnabled(false);
    }
}
