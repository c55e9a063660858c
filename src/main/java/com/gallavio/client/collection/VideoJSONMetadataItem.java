/*
 * Video item backed by JSON: the duration comes from the metadata sub-object, while the playback
 * and transcoding fields come from the top-level object.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;

public class VideoJSONMetadataItem extends JSONMetadataItem implements VideoMetadataItem {

    public VideoJSONMetadataItem(JSONObject json) {
        super(json);
    }

    public int getVideoDuration() {

        JSONObject metadata = getMetadata();
        if (metadata != null) {
            // optInt yields 0 when the key is missing, matching the 0 returned when there is no
            // metadata object.
            return metadata.optInt("duration");
        }
        return 0;
    }

    @Override
    public String getPlaybackUrl() {
        return json.optString("playbackurl");
    }

    @Override
    public String getPlaybackMimeType() {
        return json.optString("playbackcontenttype");
    }

    @Override
    public String getTranscodingStatus() {
        return json.optString("transcodingstatus");
    }
}
