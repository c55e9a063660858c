package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * A twin is a row with the same file name and size.
 */
public class DefaultLocalTwinDetectionPolicy implements LocalTwinDetectionPolicy {

    @Override
    public Tuple findTwinForFile(File file, Table metadataTable) {
        return MediaMetadataUtils.findItemWithValues(
                new String[] { "name", "size" },
                new Object[] { file.getName(), file.length() },
                metadataTable);
    }
}
