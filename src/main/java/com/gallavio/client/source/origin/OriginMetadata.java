package com.gallavio.client.source.origin;

import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/**
 * The table of the fields an external origin (facebook, dropbox, gmail...) gives to the items of
 * a source: one row per metadata item, keyed by metadata_item_id.
 */
public interface OriginMetadata {

    Table getTable();

    void fillTupleWithJSONOrigin(Tuple tuple, MediaJSONObject.JSONOrigin origin, Long parentId);

    /**
     * The origin row of the metadata item with the given id, null if there is none.
     */
    Tuple getItemWithMetadataId(Long metadataId);
}
