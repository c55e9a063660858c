/*
 * Presents a metadata JSON object as a MetadataItem. Each property is read on demand with opt
 * accessors, so an absent key gives a default value instead of an exception. JSON_METADATA_FIELDS
 * names the fields to request when an item's metadata is fetched, as LabelCollection does.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;

public class JSONMetadataItem implements MetadataItem {

    /**
     * A public, mutable static shared by every caller. userid, mediatype and metadata are read by
     * this class but are not in the list.
     */
    public static JSONArray JSON_METADATA_FIELDS = new JSONArray();
    static {
        JSON_METADATA_FIELDS.put("name");
        JSON_METADATA_FIELDS.put("size");
        JSON_METADATA_FIELDS.put("modificationdate");
        JSON_METADATA_FIELDS.put("creationdate");
        JSON_METADATA_FIELDS.put("origin");
        JSON_METADATA_FIELDS.put("url");
        JSON_METADATA_FIELDS.put("exif");
        JSON_METADATA_FIELDS.put("videometadata");
        JSON_METADATA_FIELDS.put("playbackurl");
        JSON_METADATA_FIELDS.put("transcodingstatus");
        JSON_METADATA_FIELDS.put("audiometadata");
    }

    protected final JSONObject json;

    public JSONMetadataItem(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getName() {
        return json.optString("name");
    }

    @Override
    public int getSize() {
        return json.optInt("size");
    }

    @Override
    public long getLastModificationDate() {
        return json.optLong("modificationdate");
    }

    @Override
    public long getCreationDate() {
        return json.optLong("creationdate");
    }

    @Override
    public String getOrigin() {
        if (json.has("origin")) {
            // origin holds an object, and its name is returned. When the origin key is absent the
            // result is null.
            return json.optJSONObject("origin").optString("name");
        }
        return null;
    }

    @Override
    public String getOwner() {
        return json.optString("userid");
    }

    @Override
    public String getRemoteUrl() {
        return json.optString("url");
    }

    @Override
    public String getMediaType() {
        return json.optString("mediatype");
    }

    @Override
    public String getNativeFolderName() {
        // Items built from JSON always report no native folder.
        return null;
    }

    protected JSONObject getMetadata() {
        return json.optJSONObject("metadata");
    }

    protected JSONObject getExif() {
        return json.optJSONObject("exif");
    }
}
