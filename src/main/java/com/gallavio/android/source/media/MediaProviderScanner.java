package com.gallavio.android.source.media;

import android.database.Cursor;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.scanner.AbstractMediaScanner;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.util.Log;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Scans the items the media providers of the source know, newest first, and hands each file to
 * the local operations handler (which adds the new ones and queues their upload). With
 * scanAutoUploadBucketsOnly only the auto-upload buckets are read.
 */
public class MediaProviderScanner extends AbstractMediaScanner {

    private static final String TAG_LOG = "MediaProviderScanner";

    private final boolean scanAutoUploadBucketsOnly;

    public MediaProviderScanner(SourcePlugin sourcePlugin, LocalOperationsHandler localOperationsHandler,
                                Controller controller, boolean scanAutoUploadBucketsOnly) {
        super(sourcePlugin, localOperationsHandler, controller);
        this.scanAutoUploadBucketsOnly = scanAutoUploadBucketsOnly;
    }

    /**
     * Returns true if at least one provider could be read.
     */
    @Override
    protected boolean scanFilesInternal() {
        Vector<Uri> uris = ((MediaSourcePlugin) sourcePlugin).getProviderUris();
        if (uris == null || uris.isEmpty()) {
            Log.debug(TAG_LOG, () -> "No media provider found for source: " + sourcePlugin.getTag());
            return false;
        }

        // null means all the buckets
        List<Integer> bucketIds = scanAutoUploadBucketsOnly
                ? controller.getWatchFolderController().getAutoUploadBucketIds()
                : null;

        AndroidMediaUtils mediaUtils = (AndroidMediaUtils) PlatformFactory.createMediaUtils();
        boolean scanned = false;
        for (Uri uri : uris) {
            Cursor mediaCursor = mediaUtils.getMediaItemsFromProvider(uri, "date_modified DESC", bucketIds);
            if (mediaCursor == null) {
                continue;
            }
            try {
                // Column 1 of the provider cursor holds the file path
                while (mediaCursor.moveToNext()) {
                    String path = mediaCursor.getString(1);
                    if (path != null) {
                        handleLocalFile(new File(path));
                    }
                }
                scanned = true;
            } catch (Exception e) {
                Log.error(TAG_LOG, "Error while scanning media provider " + uri, e);
            } finally {
                mediaCursor.close();
            }
        }
        return scanned;
    }
}
