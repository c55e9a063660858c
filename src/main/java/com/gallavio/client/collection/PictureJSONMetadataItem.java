/*
 * Reads a picture's device model, width and height as text from the exif object in the server JSON
 * of a collection item.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;

/**
 * EXIF details from the item's "exif" object; null when the server sent none.
 */
public class PictureJSONMetadataItem extends JSONMetadataItem implements PictureMetadataItem {

    public PictureJSONMetadataItem(JSONObject json) {
        super(json);
    }

    @Override
    public String getExifDeviceModel() {
        return getExifValue("model");
    }

    @Override
    public String getExifWidth() {
        return getExifValue("width");
    }

    @Override
    public String getExifHeight() {
        return getExifValue("height");
    }

    /**
     * Gives null when the exif object is absent or lacks the key, so a missing detail does not
     * throw.
     */
    private String getExifValue(String key) {
        JSONObject exif = getExif();
        return exif != null ? exif.optString(key, null) : null;
    }
}
