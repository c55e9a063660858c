package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

import java.io.File;
import java.util.TimeZone;

/**
 * Works for every media type: the content changed when the size differs, the metadata changed
 * when the path, the name or the modification date differs. Dates are stored in local wall-clock
 * millis, as the plugins fill them.
 */
public class UniversalLocalUpdateDetectionPolicy implements LocalUpdateDetectionPolicy {

    @Override
    public boolean isFileContentUpdated(File file, Tuple item) {
        Long size = MediaMetadataUtils.getItemSize(item);
        return size == null || size.longValue() != file.length();
    }

    @Override
    public boolean isFileMetadataUpdated(File file, Tuple item) {
        String path = MediaMetadataUtils.getItemPath(item);
        if (path == null || !MediaMetadataUtils.removeFileProtocolFromPath(path).equals(file.getPath())) {
            return true;
        }
        if (!file.getName().equals(MediaMetadataUtils.getFilename(item))) {
            return true;
        }
        Long modificationDate = MediaMetadataUtils.getItemLongValue("modification_date", item);
        long lastModified = file.lastModified();
        lastModified += TimeZone.getDefault().getOffset(lastModified);
        return modificationDate == null || modificationDate.longValue() != lastModified;
    }
}
