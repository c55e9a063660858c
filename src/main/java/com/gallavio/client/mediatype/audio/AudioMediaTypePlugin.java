/*
 * Describes audio as a media type plugin: the file extensions it accepts, the tuple filler and
 * open-item screen controller it creates, and its type names and tag. The accepted extensions
 * depend on the server's SAPI version, read from the controller's configuration. Audio items are
 * shown without thumbnail, preview, full-size view or zoom.
 */
package com.gallavio.client.mediatype.audio;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.controller.OpenTrackScreenController;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.Version;

public abstract class AudioMediaTypePlugin extends MediaTypePlugin {

    public static final String MEDIA_TYPE = "audio";
    public static final String MEDIA_TYPE_MULTIPLE = "audios";

    /**
     * The file extensions supported from SAPI version 20.0.1.1 on.
     */
    private static final String[] FILE_EXTENSIONS_V20 = {
            // Audio extensions
            "mp3", "aac", "m4a", "3gp", "wav"
    };

    /**
     * The file extensions supported for older or unknown SAPI versions.
     */
    private static final String[] FILE_EXTENSIONS_COMPAT = {
            // Audio extensions
            "mp3", "aac", "m4a"
    };

    @Override
    public String[] getFileExtensions() {
        try {
            return getSapiVersion().compareTo(new Version("20.0.1.1")) >= 0 ? FILE_EXTENSIONS_V20 : FILE_EXTENSIONS_COMPAT;
        } catch (UnknownSapiVersionException e) {
            // When the server's version cannot be determined, the smaller set is used, as for an
            // older server.
            return FILE_EXTENSIONS_COMPAT;
        }
    }

    /**
     * Rebuilds ServerCaps from the controller configuration on each call, so it needs the
     * Controller singleton to exist. Being protected in an abstract class, it can be overridden to
     * supply a fixed version.
     */
    protected Version getSapiVersion() throws UnknownSapiVersionException {
        ServerCaps serverCaps = ServerCaps.from(Controller.getInstance().getConfiguration());
        return serverCaps.getSapiVersion();
    }

    @Override
    public TupleFiller createTupleFiller(Folders folders, MediaUtils mediaUtils) {
        return new AudioTupleFiller(folders, mediaUtils);
    }

    @Override
    public OpenItemScreenController createOpenItemScreenController() {
        return new OpenTrackScreenController();
    }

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
        return "music";
    }

    /**
     * These three flags are all false, so audio items get no thumbnail or preview image and cannot
     * be zoomed.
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
        return false;
    }
}
