/*
 * Describes the video media type to the engine: fixed names, the videos tag from
 * MediaTypePluginManager and a fixed list of extensions, while directories, views and the media
 * provider stay abstract for a platform subclass. Items are filled by VideoTupleFiller, which adds
 * duration and transcoding status to the common columns. Previews neither load the full size item
 * nor zoom it, but thumbnails and previews are supported.
 */
package com.gallavio.client.mediatype.video;

import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.util.MediaUtils;

/**
 * Video plugin: the platform part gives the directories, views and media provider.
 */
public abstract class VideoMediaTypePlugin extends MediaTypePlugin {

    public static final String MEDIA_TYPE = "video";
    public static final String MEDIA_TYPE_MULTIPLE = "videos";

    /**
     * getFileExtensions returns this array as it is, not a copy. The base class maps its first
     * entry, mp4, to the default mime type, so reordering it changes what getDefaultMimeType gives
     * for videos.
     */
    private static final String[] FILE_EXTENSIONS = {
            "mp4", "3gp", "3gpp", "mov", "m4v", "avi", "mkv", "webm", "wmv", "mpg", "mpeg"
    };

    @Override
    public String getMediaType() {
        return MEDIA_TYPE;
    }

    @Override
    public String getMediaTypeMultiple() {
        return MEDIA_TYPE_MULTIPLE;
    }

    @Override
    public String getTag() {
        return MediaTypePluginManager.VIDEOS_TAG;
    }

    @Override
    public String[] getFileExtensions() {
        return FILE_EXTENSIONS;
    }

    @Override
    public TupleFiller createTupleFiller(Folders folders, MediaUtils mediaUtils) {
        return new VideoTupleFiller(folders, mediaUtils);
    }

    /**
     * Videos are opened on their own preview with a player; the full size item is not loaded.
     */
    @Override
    public boolean getUseFullSizeItemInPreviewScreen() {
        return false;
    }

    @Override
    public boolean isItemZoomableInPreviewScreen() {
        return false;
    }

    @Override
    public boolean supportsThumbnailAndPreview() {
        return true;
    }
}
