package com.gallavio.domain.service;

import android.graphics.Bitmap;
import android.widget.ImageView;

import io.reactivex.Maybe;

/**
 * Loads images from the server.
 */
public interface ImageLoader {

    void loadFromNetworkIntoImageView(String url, ImageView imageView, ImageLoaderOptions options);

    /**
     * Empty when the URL gives no image; fails on a load error.
     */
    Maybe<Bitmap> loadBitmapFromNetwork(String url, ImageLoaderOptions options);
}
