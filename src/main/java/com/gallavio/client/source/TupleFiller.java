package com.gallavio.client.source;

import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.storage.Tuple;

/**
 * Fills a metadata tuple from an item received from the server.
 */
public interface TupleFiller {

    /**
     * @param data the tuple to fill
     * @param localTuple the item as stored locally, null for a new item
     * @param mediaSyncItem the item received from the server
     */
    void populateTupleWithMetadata(Tuple data, Tuple localTuple, MediaSyncItem mediaSyncItem);

    /**
     * Fills only the temporary info (thumbnail and preview urls) and returns the transcoded
     * version the server reports.
     */
    TranscodedVersion populateTupleTemporaryInfoWithMetadata(Tuple metadata, Tuple localMetadata,
                                                             MediaSyncItem mediaSyncItem);
}
