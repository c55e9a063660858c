package com.gallavio.sapisync.source;

/**
 * A sync item built on the JSON metadata of a media item.
 */
public interface MediaJSONSyncItem {

    MediaJSONObject getMediaJSONObject();
}
