package com.gallavio.android.mediatype.video;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.android.mediatype.AndroidMediaTypeContentResolver;
import com.gallavio.client.controller.Controller;
import com.gallavio.storage.Tuple;

import java.util.List;

/**
 * Looks up videos in the Android media provider.
 */
public class VideoMediaTypeContentResolver extends AndroidMediaTypeContentResolver {

    public VideoMediaTypeContentResolver(Controller controller, Context context) {
        super(controller, context);
    }

    @Override
    protected Uri[] getUris() {
        return new Uri[] { MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.INTERNAL_CONTENT_URI };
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
