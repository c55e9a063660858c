package com.gallavio.client.collection;

import com.gallavio.client.engine.ItemDownloadTask;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.sapisync.source.util.HttpDownloader;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Saves one collection item to the default device directory of its media type, under its name
 * (or the next free one).
 */
public class MetadataItemDownloader {

    private static final String TAG_LOG = "MetadataItemDownloader";

    private final HttpDownloader httpDownloader;

    public MetadataItemDownloader(HttpDownloader httpDownloader) {
        this.httpDownloader = httpDownloader;
    }

    /**
     * The saved file, or null when the download failed.
     */
    public File download(MetadataItem metadataItem) {
        File directory = MediaTypePluginManager.getMediaTypePlugin(metadataItem.getMediaType())
                .getLocalDefaultDirectory();
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = ItemDownloadTask.getFreeFile(directory, metadataItem.getName());
        try {
            httpDownloader.download(metadataItem.getRemoteUrl(), file.getAbsolutePath());
            Log.info(TAG_LOG, "Item " + metadataItem.getName() + " saved to " + file.getAbsolutePath());
            return file;
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot save item " + metadataItem.getName(), e);
            return null;
        }
    }
}
