package com.gallavio.client.source.metadata;

/**
 * The metadata tables of the old pictures source (16), read only to move them into the gallery.
 * Its rows predate the media type column, which they get as "picture".
 */
public class PictureMetadata extends MediaMetadata {

    public PictureMetadata() {
        super("pictures");
    }

    @Override
    protected String getMediaTypeDefaultValue() {
        return "picture";
    }
}
