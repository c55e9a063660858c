/*
 * Downloads an item like its parent, but announces it with a DownloadToGalleryTaskMessage and asks
 * the Android media scanner to index the finished file.
 */
package com.gallavio.client.engine;

import android.content.Intent;
import android.net.Uri;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.storage.Table;

import java.io.File;

/**
 * Downloads an item into the device gallery (or a chosen directory) and makes the media scanner
 * see the new file.
 */
public class ItemDownloadToGalleryTask extends ItemDownloadTask {

    public ItemDownloadToGalleryTask(String id, String name, Long size, String type, String uid, Table metadata,
                                     RefreshablePlugin refreshablePlugin, String downloadDirectory) {
        super(id, name, size, type, uid, metadata, refreshablePlugin, downloadDirectory);
    }

    @Override
    protected DownloadTaskMessage createMessage(int messageCode) {
        // A distinct message type lets bus listeners tell gallery saves apart from other item
        // downloads.
        return new DownloadToGalleryTaskMessage(messageCode, getItemId(), syncSource);
    }

    @Override
    protected void onFileDownloaded(File file) {
        // The scan broadcast is sent through the application context, which requires the platform
        // environment to be a PlatformEnvironmentImpl; otherwise the cast throws
        // ClassCastException.
        Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
        ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext().sendBroadcast(scan);
    }
}
