package com.gallavio.client.source.local;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Fills a metadata row with the data of a local file.
 */
public interface LocalItemMetadataFiller {

    /**
     * Called once the filled row is written to its table, for the work that needs the stored row.
     */
    interface MetadataCommittedCallback {
        void metadataCommitted(Tuple item, Table metadataTable, boolean digitalLife, boolean contentChanged);
    }

    /**
     * @param newFile true when the row is created for the file
     * @param contentChanged true when the file content changed since the row was filled
     * @return the callback to run after the row is written, may be null
     */
    MetadataCommittedCallback fillItemWithMetadata(Tuple itemMetadata, File file, boolean newFile,
                                                   boolean contentChanged);
}
