package com.gallavio.client.source.local;

import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Tells whether a local file changed since its row was filled.
 */
public interface LocalUpdateDetectionPolicy {

    boolean isFileContentUpdated(File file, Tuple item);

    boolean isFileMetadataUpdated(File file, Tuple item);
}
