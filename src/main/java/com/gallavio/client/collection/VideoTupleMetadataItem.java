/*
 * Video item backed by a storage tuple, adding a duration read from the "duration" column.
 */
package com.gallavio.client.collection;

import com.gallavio.storage.Tuple;

public class VideoTupleMetadataItem extends TupleMetadataItem implements VideoMetadataItem {

	public VideoTupleMetadataItem(Tuple tuple) {
 		super(tuple);
	}

	
    public int getVideoDuration() {
        int colIndex = tuple.getColIndexOrThrow("duration");
        // An undefined duration reads as 0; a defined one is narrowed from long to int.
        return tuple.isUndefined(colIndex)?0:tuple.getLongField(colIndex).intValue();
    }

    //not implemented yet
    public String getPlaybackUrl() {
        return null;
    }

    //not implemented yet
    public String getPlaybackMimeType() {
        return null;
    }


    public String getTranscodingStatus() {
        return null;
    }


}
