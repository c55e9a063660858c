/*
 * Duration, playback address and type, and transcoding state of a video item.
 */
package com.gallavio.client.collection;

public interface VideoMetadataItem extends MetadataItem {

    int getVideoDuration();

    String getPlaybackUrl();

    String getPlaybackMimeType();

    String getTranscodingStatus();
}
