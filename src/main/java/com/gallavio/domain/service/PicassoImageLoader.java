package com.gallavio.domain.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.gallavio.sapisync.sapi.HttpClientProvider;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.IOException;

import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

/**
 * ImageLoader on Picasso, downloading through the given HTTP client so that server images are
 * fetched with the session of the SAPI calls.
 */
public class PicassoImageLoader implements ImageLoader {

    private static Picasso picasso;

    private final Picasso instance;

    private PicassoImageLoader(Picasso picasso) {
        this.instance = picasso;
    }

    /**
     * One Picasso (and its memory cache) is kept for the whole application.
     */
    public static synchronized PicassoImageLoader create(Context context, HttpClientProvider httpClientProvider) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new OkHttp3Downloader(httpClientProvider.getHttpClient()))
                    .build();
        }
        return new PicassoImageLoader(picasso);
    }

    @Override
    public void loadFromNetworkIntoImageView(String url, ImageView imageView, ImageLoaderOptions options) {
        createRequest(url, options).into(imageView);
    }

    /**
     * A download whose subscriber has gone (a viewer page cancelled with its preview) ends quietly: an IOException,
     * such as the interrupted read, is not handed to RxJava's global error handler.
     */
    @Override
    public Maybe<Bitmap> loadBitmapFromNetwork(String url, ImageLoaderOptions options) {
        return Maybe.<Bitmap>create(emitter -> {
            try {
                Bitmap bitmap = createRequest(url, options).get();
                if (bitmap != null) {
                    emitter.onSuccess(bitmap);
                } else {
                    emitter.onComplete();
                }
            } catch (IOException e) {
                emitter.tryOnError(e);
            }
        }).subscribeOn(Schedulers.io());
    }

    private RequestCreator createRequest(String url, ImageLoaderOptions options) {
        RequestCreator request = instance.load(url);
        if (options.fit) {
            request = request.fit();
        }
        if (options.centerCrop) {
            request = request.centerCrop();
        }
        if (options.placeholder != 0) {
            request = request.placeholder(options.placeholder);
        }
        if (options.imageTransformation != null) {
            final ImageLoaderOptions.ImageTransformation transformation = options.imageTransformation;
            request = request.transform(new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    Bitmap result = transformation.transform(source);
                    if (result != source) {
                        source.recycle();
                    }
                    return result;
                }

                @Override
                public String key() {
                    return transformation.key();
                }
            });
        }
        return request;
    }
}
