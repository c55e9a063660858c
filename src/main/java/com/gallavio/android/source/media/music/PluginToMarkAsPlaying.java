/*
 * Switches a track row between three marks (playing, preparing and none) by setting the visibility
 * of its equalizer and preparing views; every change goes through one runnable run on the UI
 * thread.
 */
package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.jazz.androidsync.R;

/**
 * Shows the playing and preparing marks of a track row: the equalizer while the track plays, the
 * preparing overlay while it is being prepared, none otherwise.
 */
public class PluginToMarkAsPlaying {

    private final Activity activity;
    private final View row;

    public PluginToMarkAsPlaying(Activity activity, View row) {
        this.activity = activity;
        this.row = row;
    }

    public void markAsPlaying() {
        setMarks(View.VISIBLE, View.GONE);
    }

    public void markAsPreparing() {
        setMarks(View.GONE, View.VISIBLE);
    }

    public void markAsNonPlaying() {
        setMarks(View.GONE, View.GONE);
    }

    /**
     * The views are looked up when the runnable runs, so a row lacking either view just skips it.
     * With no activity, the update is posted to the row's own message queue instead.
     */
    private void setMarks(final int equalizerVisibility, final int preparingVisibility) {
        Runnable update = new Runnable() {
            public void run() {
                ImageView equalizer = (ImageView) row.findViewById(R.id.musictrack_imgequalizer);
                View preparing = row.findViewById(R.id.musictrack_imgpreparing);
                if (equalizer != null) {
                    equalizer.setVisibility(equalizerVisibility);
                    Drawable drawable = equalizer.getDrawable();
                    // Hiding the equalizer also stops its animation; showing it does not start
                    // one.
                    if (equalizerVisibility != View.VISIBLE && drawable instanceof AnimationDrawable) {
                        ((AnimationDrawable) drawable).stop();
                    }
                }
                if (preparing != null) {
                    preparing.setVisibility(preparingVisibility);
                }
            }
        };
        if (activity != null) {
            activity.runOnUiThread(update);
        } else {
            row.post(update);
        }
    }
}
