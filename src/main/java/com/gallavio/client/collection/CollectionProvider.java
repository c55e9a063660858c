package com.gallavio.client.collection;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a collection from one screen to the next by id, since screens pass only plain values.
 * Only the collection registered last is kept.
 */
public class CollectionProvider {

    private static final Map<Long, Collection> collections = new HashMap<>();

    private static long lastCollectionId = 0;

    /**
     * Drops the collections registered before and returns the new collection's id, a new one on
     * each call.
     */
    public static synchronized long clearAndRegisterNewCollection(Collection collection) {
        collections.clear();
        lastCollectionId++;
        collections.put(lastCollectionId, collection);
        return lastCollectionId;
    }

    /**
     * Null when the id is not the one registered last.
     */
    public static synchronized Collection getCollection(long collectionId) {
        return collections.get(collectionId);
    }
}
