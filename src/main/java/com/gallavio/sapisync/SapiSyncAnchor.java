package com.gallavio.sapisync;

import com.gallavio.sync.SyncAnchor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Anchor of a source synced through SAPI. The download anchor is the server time of the last
 * changes received (0 = never synced, the next sync lists everything); the upload anchor the
 * time of the last changes sent.
 */
public class SapiSyncAnchor implements SyncAnchor {

    private long downloadAnchor = 0;
    private long uploadAnchor = 0;

    public long getDownloadAnchor() {
        return downloadAnchor;
    }

    public void setDownloadAnchor(long downloadAnchor) {
        this.downloadAnchor = downloadAnchor;
    }

    public long getUploadAnchor() {
        return uploadAnchor;
    }

    public void setUploadAnchor(long uploadAnchor) {
        this.uploadAnchor = uploadAnchor;
    }

    @Override
    public void reset() {
        downloadAnchor = 0;
        uploadAnchor = 0;
    }

    @Override
    public void serialize(DataOutputStream out) throws IOException {
        out.writeLong(uploadAnchor);
        out.writeLong(downloadAnchor);
    }

    @Override
    public void deserialize(DataInputStream in) throws IOException {
        uploadAnchor = in.readLong();
        downloadAnchor = in.readLong();
    }

    @Override
    public String toString() {
        return "SapiSyncAnchor{upload=" + uploadAnchor + ", download=" + downloadAnchor + "}";
    }
}
