/*
 * Keeps a static registry of MediaTypePlugin instances keyed by their media type string and routes
 * lookups through it: by type, by an item tuple's media_type column, or by a file's extension. A
 * plugin must be registered before any lookup can find it, and dispose empties the one map that
 * all callers share. The factory helpers delegate to the plugin found, for tuple fillers,
 * thumbnail view factories and default directories.
 */
package com.gallavio.client.mediatype;

import com.gallavio.client.source.Folders;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaTypePluginManager {

    static final String TAG_LOG = "MediaTypePluginManager";

    public static final String MUSIC_TAG = "music";
    public static final String PICTURES_TAG = "pictures";
    public static final String VIDEOS_TAG = "videos";
    public static final String FILES_TAG = "files";

    static final Map<String, MediaTypePlugin> plugins =
            new HashMap<>();

    public static void dispose() {
        plugins.clear();
    }

    public static void registerPlugin(MediaTypePlugin plugin) {
        // A later plugin with the same media type replaces the earlier one.
        plugins.put(plugin.getMediaType(), plugin);
    }

    public static MediaTypePlugin getMediaTypePlugin(String type) {
        if (type == null) {
            return null;
        }
        return plugins.get(type);
    }

    public static String getMediaTypeMultiple(String type) {
        if (type == null) {
            return null;
        }
        MediaTypePlugin plugin = getMediaTypePlugin(type);
        if (plugin != null) {
            return plugin.getMediaTypeMultiple();
        } else {
            return null;
        }
    }

    public static String[] getFileExtensions(String type) {
        if (type == null) {
            return null;
        }
        MediaTypePlugin plugin = getMediaTypePlugin(type);
        if (plugin != null) {
            return plugin.getFileExtensions();
        } else {
            return null;
        }
    }

    /**
     * Returns the media type of the first allowed plugin whose extension list contains the file's
     * extension, ignoring case; HashMap iteration order decides which plugin wins when several
     * match. A plugin whose list is ALL_EXTENSIONS, compared by reference, is only a fallback,
     * used when no other allowed plugin matches. mediaTypesToPick must be non-null whenever the
     * file is non-null.
     */
    public static String getFileMediaType(File file, List<String> mediaTypesToPick) {
        if (file == null) {
            return null;
        }

        String extension = PlatformFactory.createMimeTypeMap()
                .getFileExtensionFromFileName(file.getName());

        MediaTypePlugin defaultPlugin = null;

        for (MediaTypePlugin plugin : plugins.values()) {
            if (!mediaTypesToPick.contains(plugin.getMediaType())) {
                continue;
            }

            if (plugin.getFileExtensions() == MediaTypePlugin.ALL_EXTENSIONS) {
                // When several allowed plugins use ALL_EXTENSIONS, the last one iterated becomes
                // the fallback.
                defaultPlugin = plugin;
                continue;
            }
            for (String ext : plugin.getFileExtensions()) {
                if (ext.equalsIgnoreCase(extension)) {
                    return plugin.getMediaType();
                }
            }
        }

        if (defaultPlugin != null) {
            return defaultPlugin.getMediaType();
        }

        return null;
    }

    public static MediaTypePlugin getMediaTypePluginForItem(Tuple item) {
        if (item == null) {
            return null;
        }
        int colIndex = item.getColIndexOrThrow("media_type");
        String mediaType = item.getStringFieldOrNullIfUndefined(colIndex);
        return getMediaTypePlugin(mediaType);
    }

    public static MetadataItemInfoFactory getMetadataItemInfoFactory(Tuple item) {
        return getMediaTypePluginForItem(item);
    }

    public static ThumbnailViewFactoryProvider createThumbnailViewFactoryProvider(
            final Screen screen) {
        return new ThumbnailViewFactoryProvider() {
            @Override
            public ThumbnailViewFactory getThumbnailViewFactoryForType(
                    String mediaType) {
                MediaTypePlugin plugin = getMediaTypePlugin(mediaType);
                if (plugin != null) {
                    return plugin.createThumbnailViewFactory(screen);
                } else {
                    // An unknown type is logged and yields null instead of throwing.
                    Log.error(TAG_LOG, "Cannot find plugin for type: " + mediaType);
                }
                return null;
            }
        };
    }

    public static TupleFiller createTupleFiller(String type, Folders folders,
                                                MediaUtils mediaUtils) {
        // type must be registered, because an unknown or null type makes getMediaTypePlugin return
        // null and this call then throws NullPointerException.
        return getMediaTypePlugin(type).createTupleFiller(folders, mediaUtils);
    }

    public static File getLocalDefaultDirectory(Tuple item) {
        MediaTypePlugin plugin = getMediaTypePluginForItem(item);
        // Likewise, a null item, or one whose media_type has no registered plugin, makes this call
        // throw NullPointerException.
        return plugin.getLocalDefaultDirectory();
    }

}
