package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Tuple;

/**
 * Builds the MetadataItem of the item's media type, so views and info panels find the details of
 * that type. Any other media type gets the plain item.
 */
public class MetadataItemFactory {

    public static MetadataItem fromTuple(Tuple item) {
        String mediaType = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("media_type"));
        if ("video".equals(mediaType)) {
            return new VideoTupleMetadataItem(item);
        } else if ("audio".equals(mediaType)) {
            return new AudioTupleMetadataItem(item);
        }
        return new TupleMetadataItem(item);
    }

    public static MetadataItem fromJSON(JSONObject json) {
        String mediaType = json.optString("mediatype");
        switch (mediaType) {
            case "picture":
                return new PictureJSONMetadataItem(json);
            case "video":
                return new VideoJSONMetadataItem(json);
            case "audio":
                return new AudioJSONMetadataItem(json);
            case "file":
                return new FileJSONMetadataItem(json);
        }
        return new JSONMetadataItem(json);
    }
}
