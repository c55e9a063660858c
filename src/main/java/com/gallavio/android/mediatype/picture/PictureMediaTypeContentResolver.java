package com.gallavio.android.mediatype.picture;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.mediatype.AndroidMediaTypeContentResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.storage.Tuple;

import java.util.List;

/**
 * Looks up pictures in the Android media provider.
 */
public class PictureMediaTypeContentResolver extends AndroidMediaTypeContentResolver {

    public PictureMediaTypeContentResolver(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] getUris() {
        return new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.INTERNAL_CONTENT_URI };
    }

    /**
     * Finds an item that was moved on the device by its name and size, and returns its current
     * path, or null when the media provider does not know it.
     */
    @Override
    public String getItemPathFromMediaProvider(Tuple item) {
        String name = item.getStringField(item.getColIndexOrThrow("name"));
        long size = item.getLongField(item.getColIndexOrThrow("size"));
        String[] projection = { MediaStore.MediaColumns.DATA };
        String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.SIZE + "=?";
        List<MediaStoreItem> items = getItems(projection, selection, new String[] { name, String.valueOf(size) });
        if (items == null || items.isEmpty()) {
            return null;
        }
        return items.get(0).getItem().get(MediaStore.MediaColumns.DATA);
    }
}
