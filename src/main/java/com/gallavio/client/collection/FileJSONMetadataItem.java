/*
 * A document item read from server JSON; it adds nothing to the plain JSON item.
 */
package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;

public class FileJSONMetadataItem extends JSONMetadataItem implements FileMetadataItem {

    public FileJSONMetadataItem(JSONObject json) {
        super(json);
    }
}
