package com.gallavio.sync.client;

/**
 * Keeps a percentage of the storage free: an item fits only if, once stored, the free space is
 * still at least that percentage of the usable space.
 */
public class PercentageStorageLimit implements StorageLimit {

    private final int percentage;

    public PercentageStorageLimit(int percentage) {
        this.percentage = percentage;
    }

    public void check(long size, String path, long availableBlocks, long totalUsableBlocks, int blockSize)
            throws StorageLimitException {
        long available = availableBlocks * blockSize;
        long reserved = totalUsableBlocks * blockSize / 100 * percentage;
        if (available - size < reserved) {
            throw new StorageLimitException(size, this);
        }
    }

    public String toString() {
        return percentage + "% of the storage kept free";
    }
}
