/*
 * Deletes a media file for the space saver, first through its media store record and then, if that
 * fails, straight from the file system. deleteFile normalizes the path and tries each base URI the
 * media resolver gives for the plugin, in turn. It stops at the first URI that deletes a row.
 */
package com.gallavio.android.controller;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.source.media.AndroidMediaContentResolver;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.refreshable.RefreshablePlugin;

import java.io.File;

public class AndroidSpaceSaverControllerDeleteStrategy implements SpaceSaverController.DeleteStrategy {


    private Context context;

    public AndroidSpaceSaverControllerDeleteStrategy(Context context) {
        this.context = context;
    }


    @Override
    public boolean deleteFile(RefreshablePlugin refreshablePlugin, String pathName) {
        final String normalizedPathName = normalizePath(pathName);
        Uri[] baseURIs = AndroidMediaContentResolver.getURIByRefreshablePlugin(refreshablePlugin);

        for (Uri u : baseURIs) {
            if (deleteFileWithBaseUri(normalizedPathName, u)) {
                return true;
            }
        }

        //fallback, try to delete the file from the filesystem if the code above does not work
        return deleteFileFromFS(normalizedPathName);
    }

    private String normalizePath(String pathName) {
        return pathName.startsWith("file://") ? pathName.replace("file://", "") : pathName;
    }
    
    private boolean deleteFileFromFS(String pathName) {
        try {
            //remove the file using only java.io.File
            File f = new File(pathName);
            if (f.exists()) {
                return f.delete();
            } else {
                return f.exists();
            }
        } catch(Exception origin) {
            return false;
        }
    }

    private boolean deleteFileWithBaseUri(String pathName, Uri baseUri) {
        int file_id;

        String[] itemProjection = new String[] { MediaStore.Images.Media._ID };
        // Looks up the row whose DATA column equals the path, fetching only its _ID. A null cursor
        // or zero rows means this base URI has no such file, and the caller tries the next one.
        Cursor cursor = context.getContentResolver().query(baseUri, itemProjection, MediaStore.Images.Media.DATA + "=?", new String[]{pathName}, null);

        if( cursor != null ) {

            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }

            cursor.moveToFirst();
            file_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();

        } else {
            return false;
        }

        // Appending the row ID to the base URI names that single item; a positive delete count
        // counts as success.
        Uri videoURI = ContentUris.withAppendedId(baseUri, file_id);
        int result = context.getContentResolver().delete(videoURI, null, null);

        return result > 0;
    }

}
