package com.gallavio.sync.client;

/**
 * An item does not fit in the storage left under the limit.
 */
public class StorageLimitException extends Exception {

    public StorageLimitException(long size, StorageLimit limit) {
        super("No room for " + size + " bytes (" + limit + ")");
    }
}
