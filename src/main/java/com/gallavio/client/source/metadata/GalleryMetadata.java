package com.gallavio.client.source.metadata;

/**
 * The metadata tables of the gallery source (pictures and videos together).
 */
public class GalleryMetadata extends MediaMetadata {

    public GalleryMetadata() {
        super("gallery");
    }
}
