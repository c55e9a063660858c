package com.gallavio.android.activities.view;

import android.graphics.Bitmap;

import com.gallavio.client.ui.view.ThumbnailView;

/**
 * A ThumbnailView drawn by Android views, which can also take an already decoded bitmap.
 */
public interface AndroidThumbnailView extends ThumbnailView {

    void setThumbnailBitmap(Bitmap bitmap, BindToken bindToken);

    void setThumbnailBitmap(Bitmap bitmap, boolean recycable, BindToken bindToken);

    boolean isThumbnailBigEnough(Bitmap bitmap);
}
