package com.gallavio.client.source.metadata;

/**
 * The metadata tables of the gallery source (pictures and videos together). Besides the columns
 * of every media source they keep the thumbnail aspect ratio the mosaic layout reads and the
 * duration of videos.
 */
public class GalleryMetadata extends MediaMetadata {

    public GalleryMetadata() {
        super("gallery");
    }

    @Override
    protected String[] getColNamesV3() {
        return join(super.getColNamesV3(), new String[] {"thumbnail_aspect_ratio", "duration"});
    }

    @Override
    protected int[] getColTypesV3() {
        return join(super.getColTypesV3(), new int[] {1, 1});
    }
}
