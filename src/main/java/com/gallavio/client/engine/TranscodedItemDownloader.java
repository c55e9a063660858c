package com.gallavio.client.engine;

import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import java.io.File;

/**
 * Downloads the transcoded (playback) version of an item, asked fresh to the server; an item
 * without one is downloaded as it is. The file takes the item name with spaces as "%20" (or the next free one).
 */
public class TranscodedItemDownloader extends ItemDownloader {

    public TranscodedItemDownloader(Tuple item, Table metadata, String tempDirectory, String targetDirectory,
                                    SapiSyncSource source) {
        super(item, metadata, tempDirectory, targetDirectory, source);
    }

    @Override
    protected String getRemoteUrl() {
        if (source instanceof ItemMetadataRefresher) {
            TranscodedVersion transcodedVersion = ((ItemMetadataRefresher) source).refreshItemTemporaryMetadata(item);
            if (transcodedVersion != null && transcodedVersion.isAvailable()) {
                return transcodedVersion.getPlaybackUrl();
            }
        }
        return MediaMetadataUtils.getItemStringValue("item_remote_url", item);
    }

    @Override
    protected File getTargetFile() {
        File file = new File(targetDirectory, MediaMetadataUtils.getFilename(item).replaceAll(" ", "%20"));
        return ItemDownloadTask.getFreeFile(file.getParentFile(), file.getName());
    }
}
