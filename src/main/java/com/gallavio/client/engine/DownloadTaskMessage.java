package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;

/**
 * The phase of the download of one item; at the end, the file it was written to.
 */
public class DownloadTaskMessage extends ItemTaskMessage {

    private String fullName;
    private boolean deviceFull;

    public DownloadTaskMessage(int messageCode, Long itemId, SyncSource syncSource) {
        super(messageCode, itemId, syncSource);
    }

    /**
     * The path of the downloaded file.
     */
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isDeviceFull() {
        return deviceFull;
    }

    public void setDeviceFull(boolean deviceFull) {
        this.deviceFull = deviceFull;
    }
}
