package com.gallavio.sync;

/**
 * A source that can tell whether an item received as new is already held locally.
 */
public interface TwinDetectionSource {

    /**
     * Returns the local twin of the item (the item itself takes the twin's key), null if none.
     */
    SyncItem findTwin(SyncItem item);
}
