package com.gallavio.sync.client;

/**
 * Decides whether an item of a given size may still be stored on the device.
 */
public interface StorageLimit {

    void check(long size, String path, long availableBlocks, long totalUsableBlocks, int blockSize)
            throws StorageLimitException;
}
