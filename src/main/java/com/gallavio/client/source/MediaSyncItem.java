/*
 * Sync item backed by an optional MediaJSONObject: size, last-modified date and name are read from
 * it, falling back to 0, -1 and an empty string when no object is set. The media type is either
 * passed in directly or taken from the object at construction.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.MediaJSONSyncItem;
import com.gallavio.sapisync.source.SapiSyncItem;

public class MediaSyncItem extends SapiSyncItem implements MediaJSONSyncItem{

    private MediaJSONObject mediaObject = null;
    private String mediaType = null;

    /**
     * Leaves mediaObject null, so the getters return their fallback values.
     */
    public MediaSyncItem(String key, String mediaType) {
        super(key);
        this.mediaType = mediaType;
    }

    public MediaSyncItem (String key, String guid, char state, String parent, MediaJSONObject mediaObject) {
        super(key, guid, state, parent);
        this.mediaObject = mediaObject;
        this.mediaType = mediaObject != null ? mediaObject.getMediaType() : null;
    }

    public MediaSyncItem (String key, String guid, char state, String parent,
            JSONObject jsonObject, String folder) throws JSONException {
        // Wraps the raw JSON and folder in a MediaJSONObject; a JSONException from it reaches the
        // caller.
        this(key, guid, state, parent, new MediaJSONObject(jsonObject, folder));
    }

    @Override
    public MediaJSONObject getMediaJSONObject() {
        return mediaObject;
    }

    @Override
    public long getContentSize() {
        long size = 0;
        if (mediaObject != null) {
            size = mediaObject.getSize();
        }
        return size;
    }

    /**
     * Object size is the same as content size, which is 0 without a media object.
     */
    @Override
    public long getObjectSize() {
        return getContentSize();
    }

    @Override
    public long getLastModified() {
        long lastModified = -1L;
        if (mediaObject != null) {
            lastModified = mediaObject.getLastModifiedDate();
        }
        return lastModified;
    }

    @Override
    public String getName() {
        String name = "";
        if (mediaObject != null) {
            name = mediaObject.getName();
        }
        return name;
    }

    /**
     * Returns the media type of the item
     * @return the media type
     */
    @Override
    public String getItemMediaType() {
        return mediaType;
    }
}
