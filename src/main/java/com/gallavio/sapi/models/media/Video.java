package com.gallavio.sapi.models.media;

import com.google.gson.annotations.SerializedName;

/**
 * Item with the playback fields that only videos carry: playback URL, its content type and
 * transcoding status. All are read-only strings that stay null when the server omits them.
 */
public class Video extends Item {

    @SerializedName("playbackurl")
    private String playbackurl;

    @SerializedName("playbackcontenttype")
    private String playbackMimeType;

    @SerializedName("transcodingstatus")
    private String transcodingstatus;

    public String getPlaybackurl() {
        return playbackurl;
    }

    public String getPlaybackMimeType() {
        return playbackMimeType;
    }

    public String getTranscodingstatus() {
        return transcodingstatus;
    }
}
