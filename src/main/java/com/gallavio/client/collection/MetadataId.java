package com.gallavio.client.collection;

/**
 * The ids of one collection item.
 */
public interface MetadataId {

    /**
     * Stable id of the item within its collection (the list's item id).
     */
    long getCollectionId();

    /**
     * Unique across collections and sources.
     */
    String getGlobalId();

    /**
     * The server id of the item, -1 when it has none.
     */
    long getSapiId();
}
