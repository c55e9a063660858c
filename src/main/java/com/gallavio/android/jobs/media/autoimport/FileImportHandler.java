/*
 * Import handler for the external MediaStore files collection, tied to the refreshable plugin
 * RefreshablePluginManager.FILES_ID.
 */
package com.gallavio.android.jobs.media.autoimport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;

public class FileImportHandler extends ImportHandler {

    public FileImportHandler(Context context, Controller controller) {
        super(context, controller);
    }

    public static final Uri URI = MediaStore.Files.getContentUri("external");

    @Override
    protected Uri getUri() {
        return URI;
    }

    @Override
    protected String[] getQueryProjection() {
        // Columns read for each row: size, modification time, time added and file path.
        return new String[]{"_size",
                "date_modified",
                "date_added",
                "_data"};
    }

    @Override
    protected boolean isInvalid(Cursor c) {
        // No row is ever rejected as invalid.
        return false;
    }

    @Override
    protected boolean supportsNewItems () {
        // Both new-item hooks return false, so this handler never reports support for new items.
        return false;
    }

    @Override
    protected boolean supportsNewItemsFrom(Cursor c) {
        return false;
    }

    @Override
    protected int getRefreshablePluginId() {
        return RefreshablePluginManager.FILES_ID;
    }
}
