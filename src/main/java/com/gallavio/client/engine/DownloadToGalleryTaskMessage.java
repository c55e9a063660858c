package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;

/**
 * The phase of the download of one item into the device gallery (save to device).
 */
public class DownloadToGalleryTaskMessage extends DownloadTaskMessage {

    public DownloadToGalleryTaskMessage(int messageCode, Long itemId, SyncSource syncSource) {
        super(messageCode, itemId, syncSource);
    }
}
