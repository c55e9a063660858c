/*
 * Reads the audio track details from a stored table row, each found by its column name, instead of
 * from server JSON.
 */
package com.gallavio.client.collection;

import com.gallavio.storage.Tuple;

public class AudioTupleMetadataItem extends TupleMetadataItem implements AudioMetadataItem {

    public AudioTupleMetadataItem(Tuple tuple) {
        super(tuple);
    }

    @Override
    public String getTrackTitle() {
        // getColIndexOrThrow fails when the row has no such column; a field that is present but
        // undefined gives null.
        return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("trackTitle"));
    }

    @Override
    public String getTrackArtist() {
        return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("trackArtist"));
    }

    @Override
    public String getTrackAlbum() {
        return tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("trackAlbum"));
    }
}
