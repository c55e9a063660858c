/*
 * Binds the import process to external-storage images, accepting new items only while global auto
 * import is on and then only from folders enabled for auto import.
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
 * with image files.
 *
 */
public class PictureImportHandler extends ImportHandler {

    public static final Uri URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    public PictureImportHandler(Context context, Controller controller) {
        super(context, controller);
    }

    @Override
    protected Uri getUri() {
        return URI;
    }

    @Override
    protected boolean supportsNewItems() {
        // While global auto import is off, every new or modified row is treated as an edit of a
        // known file.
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

        // The folder is identified by its media store bucket id, which is in the projection below.
        Integer bucketId = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
        return this.controller.getWatchFolderController().isAutoImport(bucketId);
    }

    @Override
    protected String[] getQueryProjection() {
        // The bucket id, size, both date columns and the data path are all read by this class or
        // by the shared import code.
        return new String[] {
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATA
        };
    }

    @Override
    protected int getRefreshablePluginId() {
        // Images go to the gallery source plugin.
        return RefreshablePluginManager.GALLERY_ID;
    }
}
