package com.gallavio.android.mediatype.audio;

import android.app.Activity;

/**
 * The square thumbnail of a track in grids and mosaics: the track icon colored by its size,
 * with the state marks shown.
 */
public class AudioSquareThumbnailView extends AudioOperationThumbnailView {

    public AudioSquareThumbnailView(Activity activity) {
        super(activity);
        setMarksEnabled(true);
    }
}
