package com.gallavio.client.engine;

import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.storage.Tuple;

/**
 * A source that can ask the server the short-lived data of an item (its playback url and
 * transcoding status) and store it.
 */
public interface ItemMetadataRefresher {

    TranscodedVersion refreshItemTemporaryMetadata(Tuple item);
}
