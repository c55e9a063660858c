/*
 * Media route button that tints each remote indicator drawable it receives with a theme color,
 * when the theme defines one.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.MediaRouteButton;
import android.util.TypedValue;

import com.jazz.androidsync.R;

public class ChromecastMediaRouteButton extends MediaRouteButton {

    public ChromecastMediaRouteButton(final Context context) {
        super(context);
    }

    @Override
    public void setRemoteIndicatorDrawable(Drawable d) {
        super.setRemoteIndicatorDrawable(d);

        if (d == null) {
            return;
        }

        // Without that theme attribute the drawable keeps its own colors; null drawables skip
        // tinting.
        TypedValue value = new TypedValue();
        if (getContext().getTheme().resolveAttribute(R.attr.gallavioMediaRouteButtonColor, value, true)) {
            DrawableCompat.setTint(d, value.data);
        }
    }
}
