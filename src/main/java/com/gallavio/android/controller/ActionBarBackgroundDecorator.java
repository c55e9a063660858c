/*
 * Downloads a toolbar image from the server root and sets it as a horizontally tiled action bar
 * background. The image URL is the sync URL's address followed by a string resource. Picasso loads
 * the image and scales it to the bar's height, and the resulting bitmap is applied in the target's
 * callback.
 */
package com.gallavio.android.controller;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ActionBarBackgroundDecorator {

    private static final String TAG_LOG = ActionBarBackgroundDecorator.class.getSimpleName();

    @Nullable
    private final ActionBar actionBar;
    /**
     * Kept in a field so the target stays strongly referenced while the load runs, because Picasso
     * holds targets weakly.
     */
    private Target target;

    public ActionBarBackgroundDecorator(@Nullable ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void decorate() {
        // Without an action bar nothing is loaded.
        if (actionBar == null) return;

        String rootAddress = StringUtil.extractAddressFromUrl(Controller.getInstance().getConfiguration().getSyncUrl());
        String imageUrl = rootAddress +
                actionBar.getThemedContext().getString(R.string.toolbar_image_url);
        Log.debug(TAG_LOG, () -> "image url is: " + imageUrl);

        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.debug(TAG_LOG, "bitmap loaded");
                BitmapDrawable background;

                background = new BitmapDrawable(actionBar.getThemedContext().getResources(), bitmap);
                // this combination forces bitmap to tile horizontally
                background.setTileModeX(Shader.TileMode.REPEAT);
                actionBar.setBackgroundDrawable(background);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.debug(TAG_LOG, "unable to load bitmap");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.debug(TAG_LOG, "prepare loading bitmap");
            }
        };
        // The width limit of Integer.MAX_VALUE combined with centerInside scales the image to fit
        // the bar height. For example, a 400x100 image in a 56-pixel bar becomes 224x56.
        Picasso.with(actionBar.getThemedContext()).load(imageUrl).resize(Integer.MAX_VALUE, getActionBarHeight()).centerInside().into(target);
    }

    /**
     * Returns the measured height when the bar is already laid out, otherwise the theme's
     * actionBarSize in pixels. It returns 0 when the bar is null or the attribute cannot be
     * resolved.
     */
    private int getActionBarHeight() {
        if (actionBar == null) return 0;
        int actionBarHeight = actionBar.getHeight();
        if (actionBarHeight != 0) return actionBarHeight;
        final TypedValue tv = new TypedValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                actionBar.getThemedContext().getTheme()
                        .resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    actionBar.getThemedContext().getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }
}
