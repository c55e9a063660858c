package com.gallavio.client.engine;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Downloads the original content of an item under its name (or the next free one), and records
 * it as the item's local copy.
 */
public class FullItemDownloader extends ItemDownloader {

    public FullItemDownloader(Tuple item, Table metadata, String tempDirectory, String targetDirectory,
                              SapiSyncSource source) {
        super(item, metadata, tempDirectory, targetDirectory, source);
    }

    @Override
    protected String getRemoteUrl() {
        return MediaMetadataUtils.getItemStringValue("item_remote_url", item);
    }

    @Override
    protected File getTargetFile() {
        return ItemDownloadTask.getFreeFile(new File(targetDirectory), MediaMetadataUtils.getFilename(item));
    }

    @Override
    protected void onDownloaded(File file) {
        MediaMetadataUtils.updateItemValue(item, "item_path", "file://" + file.getAbsolutePath(), metadata);
    }
}
