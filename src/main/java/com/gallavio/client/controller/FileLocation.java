/*
 * Describes where one media item's content can be found (a local filesystem path, a remote URL, or
 * both) and picks the address and MIME type to use for playback. Instances are built by the
 * constructor or from a metadata tuple, then configured through the chainable with methods, which
 * change and return the same object. getPlayablePath prefers the local file, then a transcoded
 * version's URL, then the original remote URL. getOrInferMimeType follows a matching order and can
 * fall back to the item's media-type default once a source plugin is attached.
 */
package com.gallavio.client.controller;

import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class FileLocation {


    private static final String TAG_LOG = FileLocation.class.getSimpleName();

    private RefreshablePlugin refreshablePlugin = null;
    /**
     * Key of the item's row in the plugin's metadata table; getDefaultMimeType looks the row up
     * with it.
     */
    private final long itemId;

    private String localPath = null;
    protected String remoteUrl = null;
    protected String mimeType = null;

    // Playable transcoded file info
    protected TranscodedVersion xcoded = TranscodedVersion.N_A;

    /**
     * @param localPath path to file in the local filesystem
     * @param remoteUrl URL of the item on the server
     * @param itemId id in the MetadataTable
     */
    protected FileLocation(String localPath, String remoteUrl, long itemId) {
        if (StringUtil.isNotNullNorEmpty(localPath)) {
            // Get the local path from the "file://" address
            if (localPath.startsWith("file://") && localPath.length() > 7) {
                this.localPath = localPath.substring(7);
            } else if (localPath.startsWith("/")) {
                this.localPath = localPath;
            }
        } else {
            this.localPath = null;
        }


        // An empty URL is stored as null, so isRemote and exists reduce to null checks.
        if (StringUtil.isNotNullNorEmpty(remoteUrl)) {
            this.remoteUrl = remoteUrl;
        } else {
            this.remoteUrl = null;
        }
        this.itemId = itemId;
    }

    public boolean exists() {
        return isLocal() || isRemote();
    }

    /**
     * @return the local path
     */
    public String getLocalPath() {
        return localPath;
    }


    public boolean isLocal() {
        return localPath != null;
    }

    public boolean isLocalOnly() {
        return isLocal() && !isRemote();
    }

    /**
     * @return the remote URL of the original version
     */
    public String getRemoteUrl() {
        return remoteUrl;
    }


    public boolean isRemote() {
        return remoteUrl != null;
    }


    public boolean isRemoteOnly() {
        return isRemote() && !isLocal();
    }

    public FileLocation withSourcePlugin(RefreshablePlugin refreshablePlugin) {
        this.refreshablePlugin = refreshablePlugin;
        return this;
    }

    public FileLocation withMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    /**
     * A null argument is ignored and keeps the current transcoded info.
     */
    public FileLocation withTranscodedVersion(TranscodedVersion xcoded) {
        if (xcoded != null) {
            this.xcoded = xcoded;
        }
        return this;
    }

    /**
     * @return local address if available, remote address of transcoded version if
     * available, or remote URL of the original version as fallback (when there
     * is no transcoded version).
     */
    public String getPlayablePath() {
        if( isLocal() ) {
            return "file://" + getLocalPath();
        } else if( isRemote() ) {
            Log.debug(TAG_LOG, "No local path available");
            if (xcoded.isAvailable()) {
                Log.debug(TAG_LOG, "Using URL of transcoded version: " + xcoded.getPlaybackUrl());
                return xcoded.getPlaybackUrl();
            } else {
                return getRemoteUrl();
            }
        } else {
            Log.error(TAG_LOG, "No local or remote address available");
        }
        return null;
    }

    public boolean isTranscodingInProgress() {
        // Always false when a local copy exists, since that copy is what gets played; otherwise it
        // delegates to the transcoded info.
        if (isLocal()) {
            return false;
        } else {
            return xcoded.isInProgress();
        }
    }

    /**
     * Order: the transcoded version's known type when there is no local copy, then the stored type, then inference from the
     * playable path.
     */
    public String getOrInferMimeType() {
        // The transcoded type is used only without a local copy, which is exactly when
        // getPlayablePath returns the transcoded URL.
        if (!isLocal() && xcoded.isAvailable()) {
            if (xcoded.isMimeTypeKnown()) {
                Log.debug(TAG_LOG, "Using MIME type of transcoded version" + xcoded.getMimeType());
                return xcoded.getMimeType();
            } else {
                Log.debug(TAG_LOG, "MIME type of transcoded version is unknown");
                return inferMimeType();
            }
        } else {
            if (StringUtil.isNullOrEmpty(mimeType)) {
                return inferMimeType();
            } else {
                Log.debug(TAG_LOG, "Using stored MIME type: " + mimeType);
                return mimeType;
            }
        }
    }

    private String inferMimeType() {
        MimeTypeMap mimeTypeMap = PlatformFactory.createMimeTypeMap();
        // The extension comes from the same address getPlayablePath returns, so a remote-only item
        // with a transcoded version is inferred from the transcoded URL.
        String extension = mimeTypeMap.getFileExtensionFromUrl(getPlayablePath());
        String result = mimeTypeMap.getMimeTypeFromExtension(extension);
        if (result != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "MIME type inferred as " + result);
            }
        } else {
            // Without an attached plugin there is no metadata table to consult, so an unknown
            // extension gives null.
            result = getRefreshablePlugin() != null ? getDefaultMimeType() : null;
        }
        return result;
    }

    private String getDefaultMimeType() {
        final RefreshablePlugin refreshablePlugin = getRefreshablePlugin();
        // Looks up the item's row by itemId, reads its media_type column, and returns the default
        // MIME type of the matching media type plugin.
        final Tuple itemTuple = MediaMetadataUtils.retrieveItemTuple(this.itemId, refreshablePlugin.getMetadataTable());
        final int colIndex = itemTuple.getColIndexOrThrow("media_type");
        final String mediaType = itemTuple.getStringField(colIndex);
        return MediaTypePluginManager
                .getMediaTypePlugin(mediaType)
                .getDefaultMimeType();
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    @Override
    public String toString() {
        return "local=" + localPath + " remote=" + remoteUrl + " xcoded="
                + xcoded.getPlaybackUrl();
    }

    public static FileLocation createItemLocationFromTuple(Tuple item) {
        // Undefined columns become null fields, and the tuple key is cast to Long. No source
        // plugin is attached here, so callers that need the media-type fallback must also chain
        // withSourcePlugin.
        String localFile = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
        String remoteFile = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_url"));
        String mimeType = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("mime"));

        FileLocation result = new FileLocation(localFile, remoteFile, (Long) item.getKey())
                .withMimeType(mimeType);
        return result;
    }
}
