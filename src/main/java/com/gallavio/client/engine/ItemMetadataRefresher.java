package com.gallavio.client.engine;

import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.storage.Tuple;

/**
 * A source that can ask the server the short-lived data of an item (its playback url and
 * transcoding status) and store it.
 */
public interface ItemMetadataRefresher {

    TranscodedVersion refreshItemTemporaryMetadata(Tuple item);

    /**
     * Asks the server the item's metadata, stores it and gives back the stored row (the given one
     * when the refresh fails).
     */
    Tuple refreshItemMetadata(Tuple item);

    Tuple refreshItemMetadata(Tuple item, boolean notifyChanges);
}
