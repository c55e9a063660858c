package com.gallavio.client.source.local;

import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Finds the row of a table that stands for the same item as a local file stored elsewhere.
 */
public interface LocalTwinDetectionPolicy {

    Tuple findTwinForFile(File file, Table metadataTable);
}
