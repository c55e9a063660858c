/*
 * Loads the large thumbnail of one metadata item, using the network first and a local cache as the
 * fallback. While connected, it downloads the image and overwrites that item's cached JPEG; while
 * offline, it only reads that file. The cache file name is the item guid placed in
 * ITEM_BIG_THUMB_%s, so guid 42 maps to ITEM_BIG_THUMB_42 in the media cache directory.
 */
package com.gallavio.android.activities.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;

public class MetadataThumbnailsProvider {

    private static final String TAG_LOG = MetadataThumbnailsProvider.class.getSimpleName();

    private final String BIG_THUMBNAIL_CACHE_FILE_FORMAT = "ITEM_BIG_THUMB_%s";

    private MetadataBasicInfo metadataBasicInfo;

    private final NetworkStatus networkStatus;

    public MetadataThumbnailsProvider(MetadataBasicInfo metadataBasicInfo) {
        this.metadataBasicInfo = metadataBasicInfo;
        networkStatus = PlatformFactory.createNetworkStatus();
    }

    public Bitmap getBigThumbnailBitmap() {
        String fileName = String.format(BIG_THUMBNAIL_CACHE_FILE_FORMAT, String.valueOf(metadataBasicInfo.getGuid()));
        Bitmap bitmap;
        if(networkStatus.isConnected()) {
            bitmap = getBitmapFromRemote(metadataBasicInfo.getBigThumbUrl());
            // A failed or empty download returns null without touching the cache, so an older
            // cached copy is not used while online.
            if (bitmap == null) {
                return null;
            }
            saveToCache(bitmap, fileName);
        } else {
            bitmap = getFromCache(fileName);
        }
        return bitmap;
    }

    /**
     * Any exception from the download is logged and reported as null.
     */
    private Bitmap getBitmapFromRemote(String thumbnailUrl) {
        try {
            if (StringUtil.isNullOrEmpty(metadataBasicInfo.getBigThumbUrl())) {
                return null;
            }
            return AndroidThumbnailViewRemoteBinder.getBitmap(thumbnailUrl);
        } catch(Exception ex){
            Log.error(TAG_LOG, () -> ("Failed to get the thumbnail"), ex);
        }
        return null;
    }

    private void saveToCache(Bitmap thumbnailBitmap, String fileName) {
        File cacheFolder = getCacheFolder();
        File thumbnailFile = new File(cacheFolder, fileName);
        //don't append to the file
        try (FileOutputStream writer = new FileOutputStream(thumbnailFile, false)) {
            // Saved as JPEG at quality 90. Write failures are printed and swallowed, so the caller
            // still gets the downloaded bitmap.
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, writer);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap getFromCache(String fileName) {
        File cacheFolder = getCacheFolder();
        File thumbnailFile = new File(cacheFolder, fileName);
        // A missing file gives null, and decodeFile also returns null for a file it cannot decode.
        if (thumbnailFile.exists()) {
            return BitmapFactory.decodeFile(thumbnailFile.getPath());
        }
        return null;
    }

    private File getCacheFolder() {
        return Controller.getInstance().getMediaUtils().getCacheDirectory();
    }

}
