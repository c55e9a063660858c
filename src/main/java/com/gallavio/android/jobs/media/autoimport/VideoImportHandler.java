/*
 * Binds the import process to external-storage videos, with the same folder rules as images, the
 * gallery plugin and a separate watermark keyed by the video URI.
 */
package com.gallavio.android.jobs.media.autoimport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;

/**
 * An implementation of the {@link ImportHandler} that deals
 * with video files.
 *
 */
public class VideoImportHandler extends ImportHandler {

    /**
     * This URI also keys the stored watermark, so video progress is tracked apart from images.
     */
    public static final Uri URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    public VideoImportHandler(Context context, Controller controller) {
        super(context, controller);
    }

    @Override
    protected Uri getUri() {
        return URI;
    }

    @Override
    protected String[] getQueryProjection() {
        return new String[] {
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATA
        };
    }

    @Override
    protected int getRefreshablePluginId() {
        return RefreshablePluginManager.GALLERY_ID;
    }

    @Override
    protected boolean supportsNewItems() {
        // While global auto import is off, every new or modified video row is treated as an edit
        // of a known file.
        boolean globalSyncEnabled = this.controller.getWatchFolderController().isGlobalAutoImport();
        if (!globalSyncEnabled) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean supportsNewItemsFrom(Cursor cur) {
        boolean globalSyncEnabled = this.controller.getWatchFolderController().isGlobalAutoImport();
        if (!globalSyncEnabled) {
            return false;
        }

        // The bucket id read here chooses whether the video's folder is enabled for auto import.
        Integer bucketId = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
        return this.controller.getWatchFolderController().isAutoImport(bucketId);
    }

    /**
     * No video counts as old, so any invalid row, one with zero size or no path, always stops the
     * scan and asks for a rerun instead of being skipped.
     */
    @Override
    protected boolean isOldItem(Cursor cur) {
        return false;
    }
}
