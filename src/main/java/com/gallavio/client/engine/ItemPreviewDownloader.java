package com.gallavio.client.engine;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Downloads the preview of an item, under the preview file name its source gives, and records it
 * as the item's preview.
 */
public class ItemPreviewDownloader extends ItemDownloader {

    public ItemPreviewDownloader(Tuple item, Table metadata, String tempDirectory, String targetDirectory,
                                 SapiSyncSource source) {
        super(item, metadata, tempDirectory, targetDirectory, source);
    }

    @Override
    protected String getRemoteUrl() {
        return MediaMetadataUtils.getItemStringValue("preview_remote_url", item);
    }

    @Override
    protected File getTargetFile() {
        return new File(targetDirectory, new File(source.getPreviewPathForItem(item)).getName());
    }

    @Override
    protected void onDownloaded(File file) {
        MediaMetadataUtils.updateItemValue(item, "preview_path", "file://" + file.getAbsolutePath(), metadata);
    }
}
