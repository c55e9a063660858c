package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;

/**
 * The phase of the upload of one item; at the end, the upload status the item got.
 */
public class UploadTaskMessage extends ItemTaskMessage {

    private long uploadStatus;

    public UploadTaskMessage(int messageCode, Long itemId, SyncSource syncSource) {
        super(messageCode, itemId, syncSource);
    }

    public long getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(long uploadStatus) {
        this.uploadStatus = uploadStatus;
    }
}
