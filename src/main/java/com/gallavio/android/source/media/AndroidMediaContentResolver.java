/*
 * Maps refreshable plugins to Android MediaStore content URIs and passes local deletions on to
 * media sources. The static helpers return fixed arrays of external and internal collection URIs
 * for each media kind. The file collection is available only above Gingerbread MR1.
 * getUpdateDeletedItems walks the enabled, working sources and asks each media source's content
 * resolver to record local deletes.
 */
package com.gallavio.android.source.media;

import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.MediaContentResolver;
import com.gallavio.client.source.SourcePlugin;

import java.util.Enumeration;

/**
 * Media ContentResolver implementation for android
 */
public class AndroidMediaContentResolver implements MediaContentResolver {

    /**
     * Compares the plugin id with the manager's ids in turn. An id that matches none of the three
     * yields an empty array rather than null.
     */
    @Deprecated
    public static Uri[] getURIByRefreshablePlugin(RefreshablePlugin rp) {
        int id = rp.getId();
        // Plugin ids: 256 = files, 512 = music, 2048 = gallery
        if (id == RefreshablePluginManager.FILES_ID) {
            return getFilesUris();
        }
        if (id == RefreshablePluginManager.MUSIC_ID) {
            return getMusicUris();
        }
        if (id == RefreshablePluginManager.GALLERY_ID) {
            return getGalleryUris();
        }
        return new Uri[0];
    }

    /**
     * Joins the image and video collections, external before internal, into four entries.
     */
    public static Uri[] getGalleryUris() {
        return new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.INTERNAL_CONTENT_URI };
    }

    public static Uri[] getPicturesUris() {
        return new Uri[] { MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.INTERNAL_CONTENT_URI };
    }

    public static Uri[] getVideosUris() {
        return new Uri[] { MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.INTERNAL_CONTENT_URI };
    }

    public static Uri[] getMusicUris() {
        return new Uri[] { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI };
    }

    public static Uri[] getFilesUris() {
        // MediaStore.Files exists only from API 11, so this requires at least that level. Older
        // devices get an empty array, which gives callers nothing to query.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            return new Uri[] { MediaStore.Files.getContentUri("external"),
                MediaStore.Files.getContentUri("internal") };
            
        }
        return new Uri[] { };
    }
    
    @Override
    public void getUpdateDeletedItems(RefreshablePluginManager rpManager, Controller controller) {
        // Sources that are not media, or that have no content resolver, are skipped silently.
        Enumeration<SourcePlugin> sources = rpManager.getEnabledAndWorkingSources();
        while (sources.hasMoreElements()) {
            SourcePlugin sp = sources.nextElement();
            if (sp.isMedia()) {
                ContentResolver cr = sp.getContentResolver();
                if (cr != null) {
                    cr.updateLocalDeletes();
                }
            }
        }
    }
}
