/*
 * Supplies the picture hooks of MediaThumbnailView: the picture layout, its image view, a
 * MediaStore mini thumbnail as the provider bitmap, and a placeholder drawable.
 * PictureMosaicThumbnailView extends it only to change measuring.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.gallavio.android.source.media.MediaThumbnailView;
import com.jazz.androidsync.R;

/**
 * A square media thumbnail of a picture.
 */
public class PictureThumbnailView extends MediaThumbnailView {

    public PictureThumbnailView(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwpicturethumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        // -1 instead of an id from R: unlike the file view, the picture layout puts no fixed type
        // icon over the thumbnail.
        return -1;
    }

    /**
     * MINI_KIND asks MediaStore for its small thumbnail, with no decode options. The call can
     * return null when the provider has none.
     */
    @Override
    protected Bitmap getThumbnailFromProvider(long itemID) {
        // itemID must be a MediaStore image id, not a local row id.
        return MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(), itemID,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    @Override
    protected int getPlaceHolderResourceId() {
        // The drawable shown while no thumbnail is set.
        return R.drawable.ic_placeholder;
    }
}
