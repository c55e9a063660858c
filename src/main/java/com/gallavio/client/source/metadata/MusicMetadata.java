package com.gallavio.client.source.metadata;

/**
 * The metadata tables of the music source. Besides the columns of every media source they keep
 * the track details the audio plugins fill and the player and artist views read.
 */
public class MusicMetadata extends MediaMetadata {

    public MusicMetadata() {
        super("music");
    }

    @Override
    protected String[] getColNamesV3() {
        return join(super.getColNamesV3(), new String[] {"trackTitle", "trackArtist", "trackAlbum", "trackGenre",
                "trackNumber", "trackCodec", "trackDuration"});
    }

    @Override
    protected int[] getColTypesV3() {
        return join(super.getColTypesV3(), new int[] {0, 0, 0, 0, 0, 0, 1});
    }
}
