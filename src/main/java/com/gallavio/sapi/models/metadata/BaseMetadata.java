/*
 * Minimal view of a media entry with only id and mediatype, for reading those two keys without a
 * full Item.
 */
package com.gallavio.sapi.models.metadata;

import com.google.gson.annotations.SerializedName;

public class BaseMetadata {

    @SerializedName("id")
    private String id;

    @SerializedName("mediatype")
    private String mediatype;

    public String getId() {
        return id;
    }

    public String getMediatype() {
        return mediatype;
    }
}
