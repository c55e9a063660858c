package com.gallavio.client.source.metadata;

/**
 * The metadata tables of the old videos source (128), read only to move them into the gallery.
 * Its rows predate the media type column, which they get as "video".
 */
public class VideoMetadata extends MediaMetadata {

    public VideoMetadata() {
        super("videos");
    }

    @Override
    protected String getMediaTypeDefaultValue() {
        return "video";
    }
}
