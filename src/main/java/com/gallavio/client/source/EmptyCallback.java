package com.gallavio.client.source;

import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/**
 * A metadata committed callback with nothing left to do once the row is written.
 */
public class EmptyCallback implements LocalItemMetadataFiller.MetadataCommittedCallback {

    @Override
    public void metadataCommitted(Tuple item, Table metadataTable, boolean digitalLife,
                                  boolean contentChanged) {
    }
}
