/*
 * Reads the track title, artist and album of an audio item from its server JSON, each looked up by
 * key in the item's metadata object.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;

/**
 * Track details from the item's "metadata" object; null when the server sent none.
 */
public class AudioJSONMetadataItem extends JSONMetadataItem implements AudioMetadataItem {

    public AudioJSONMetadataItem(JSONObject json) {
        super(json);
    }

    @Override
    public String getTrackTitle() {
        return getMetadataValue("title");
    }

    @Override
    public String getTrackArtist() {
        return getMetadataValue("artist");
    }

    @Override
    public String getTrackAlbum() {
        return getMetadataValue("album");
    }

    /**
     * Gives null both when the metadata object is absent and when it lacks the key.
     */
    private String getMetadataValue(String key) {
        JSONObject metadata = getMetadata();
        return metadata != null ? metadata.optString(key, null) : null;
    }
}
