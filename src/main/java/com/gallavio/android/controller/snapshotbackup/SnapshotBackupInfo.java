package com.gallavio.android.controller.snapshotbackup;

/**
 * When the last snapshot backup of a kind was made and how many entries it held.
 */
public class SnapshotBackupInfo {

    private long timestamp;
    private int items;

    public SnapshotBackupInfo(long timestamp, int items) {
        this.timestamp = timestamp;
        this.items = items;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getItems() {
        return items;
    }
}
