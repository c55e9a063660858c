package com.gallavio.domain.service;

import android.graphics.Bitmap;

/**
 * How an image is loaded: scaled to fit the view, center cropped, with a placeholder drawable
 * while loading, and transformed before it is shown. 0 means no placeholder.
 */
public class ImageLoaderOptions {

    /**
     * Changes the loaded bitmap; key names the transformation for the image cache.
     */
    public interface ImageTransformation {
        Bitmap transform(Bitmap bitmap);

        String key();
    }

    public boolean fit = false;
    public boolean centerCrop = false;
    public int placeholder = 0;
    public ImageTransformation imageTransformation = null;

    public static ImageLoaderOptions noOptions() {
        return new ImageLoaderOptions();
    }
}
