/*
 * Builds colour filters and tinted drawables for icons. A lazily created singleton keeps the
 * application context so it can resolve the accent colour once and cache an SRC_IN filter from it.
 * Static helpers create an SRC_ATOP filter per colour and tint drawables through DrawableCompat.
 * getInstance must run before getAccentColorFilter, because the context is only set there.
 */
package com.gallavio.android;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.MenuItem;

import com.jazz.androidsync.R;

public class ColorFilters {
    private static final ColorMatrix desaturateMatrix;
    private static final ColorMatrixColorFilter desaturateFilter;
    private static ColorFilters instance;
    private Context context;

    private ColorFilter accentColorFilter;


    private ColorFilters() {

    }

    /**
     * Only the first call creates the instance and stores a context; every later call ignores its
     * argument and returns the same object.
     */
    public static ColorFilters getInstance(Context context) {
        if (instance == null) {
            instance = new ColorFilters();
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an activity.
            instance.setContext(context.getApplicationContext());
        }
        return instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Creates a new filter on each call; SRC_ATOP paints the colour over the drawable's pixels
     * while keeping the drawable's own alpha.
     */
    public static ColorFilter getColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public ColorFilter getAccentColorFilter() {
        // The colour is resolved on the first call only; every later call returns the cached
        // filter.
        if (accentColorFilter == null) {
            int c = ResourcesCompat.getColor(context.getResources(), R.color.accent, null);
            accentColorFilter = new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN);
        }

        return accentColorFilter;
    }

    public static void tintMenuIcon(MenuItem menuItem, int color) {
        if (menuItem == null)
            return;


        Drawable drawable = menuItem.getIcon();
        if (drawable == null)
            return;

        // mutate() gives the icon its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        menuItem.setIcon(tintDrawable(drawable.mutate(), color));
        DrawableCompat.unwrap(drawable);
    }

    @NonNull
    public static Drawable tintDrawable(Drawable drawable, int color) {
        // The wrapped drawable can be a different object from the argument, so callers must use
        // the return value.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, color);
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }


    static {
        // Saturation 0 makes the matrix map every colour to grey; the filter is built from it
        // once, when the class loads.
        desaturateMatrix = new ColorMatrix();
        desaturateMatrix.setSaturation(0);
        desaturateFilter = new ColorMatrixColorFilter(desaturateMatrix);
    }

}
