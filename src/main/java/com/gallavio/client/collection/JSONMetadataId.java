package com.gallavio.client.collection;

import com.gallavio.org.json.me.JSONObject;

/**
 * The id of an item known only from its server JSON: the server "id" serves as collection and
 * SAPI id.
 */
public class JSONMetadataId implements MetadataId {

    private final long id;

    public JSONMetadataId(JSONObject json) {
        // A missing or non-numeric "id" gives -1, as for an item without guid.
        this.id = json.optLong("id", -1);
    }

    @Override
    public long getCollectionId() {
        return id;
    }

    @Override
    public String getGlobalId() {
        return "sapi" + id;
    }

    @Override
    public long getSapiId() {
        return id;
    }

    /**
     * Equal when the server ids are equal, so a reloaded collection still finds its items among
     * the downloads under way.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof JSONMetadataId) && ((JSONMetadataId) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return getGlobalId();
    }
}
