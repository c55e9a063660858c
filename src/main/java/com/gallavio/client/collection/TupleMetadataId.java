/*
 * Exposes a storage tuple's identifiers: the key as the collection id, the key plus the plugin tag
 * as the global id, and the "guid" column parsed as a number.
 */
package com.gallavio.client.collection;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

public class TupleMetadataId implements MetadataId {

    private final Tuple tuple;
    private final RefreshablePlugin refreshablePlugin;

    public TupleMetadataId(Tuple tuple, RefreshablePlugin refreshablePlugin) {
        this.tuple = tuple;
        this.refreshablePlugin = refreshablePlugin;
    }

    @Override
    public long getCollectionId() {
        return (Long) tuple.getKey();
    }

    @Override
    public String getGlobalId() {
        return tuple.getKey() + refreshablePlugin.getTag();
    }

    @Override
    public long getSapiId() {
        String rawValue = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("guid"));
        // Returns -1 when guid is null or empty; a non-numeric guid makes Long.valueOf throw
        // NumberFormatException.
        return StringUtil.isNotNullNorEmpty(rawValue) ? Long.valueOf(rawValue) : -1;
    }
}
