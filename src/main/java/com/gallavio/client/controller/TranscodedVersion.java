/*
 * Describes one transcoded playback variant of a media item with its playback URL, mime type and a
 * one-letter status. The from factories build it from a media sync item's JSON object, joining the
 * server URL and the playback URL. Equality compares only the playback URL.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.util.StringUtil;

public class TranscodedVersion {

    private String playbackUrl;
    private String mimeType;
    private String status;

    /**
     * Placeholder with an empty URL and status, so both status checks return false without a null
     * error, and getMimeType returns null.
     */
    public static final TranscodedVersion N_A = new TranscodedVersion("", null, "");

    public TranscodedVersion(String playbackUrl, String mimeType, String status) {
        this.playbackUrl = playbackUrl;
        this.mimeType = mimeType;
        this.status = status;
    }

    @Override
    public String toString() {
        return "playbackurl: " + playbackUrl + " mime type: " + mimeType + " status: " + status;
    }

    public boolean isInProgress() {
        // The status must be non-null. Only "P" counts as in progress and only "T" as available;
        // any other status is neither.
        return status.equals("P");
    }

    public boolean isAvailable() {
        return status.equals("T");
    }

    public String getPlaybackUrl() {
        return playbackUrl;
    }

    public boolean isMimeTypeKnown() {
        return StringUtil.isNotNullNorEmpty(mimeType);
    }

    public String getStatus() {
        return status;
    }

    /**
     * When no mime type is known we return null.
     */
    public String getMimeType() {
        return isMimeTypeKnown() ? mimeType : null;
    }

    @Override
    public boolean equals(Object obj) {
        // Mime type and status are ignored, so two versions with the same URL but different
        // statuses compare equal.
        if (obj instanceof TranscodedVersion) {
            TranscodedVersion other = (TranscodedVersion) obj;
            String playbackUrlOther = other.getPlaybackUrl();
            if (playbackUrl == null) {
                // Two versions whose URLs are both null are equal; a null URL never equals a
                // non-null one.
                return (playbackUrlOther == null) ? true : false;
            }
            return playbackUrl.equals(playbackUrlOther);
        }

        return false;
    }

    public static TranscodedVersion from(MediaSyncItem item){
        return TranscodedVersion
                .from(item.getMediaJSONObject());
    }

    public static TranscodedVersion from(MediaJSONObject transcodedInfo){
        return new TranscodedVersion(
                StringUtil.composeUrl(
                        transcodedInfo.getServerUrl(),
                        transcodedInfo.getPlaybackUrl()),
                transcodedInfo.getPlaybackMimeType(),
                transcodedInfo.getTrasncodingStatus());
    }


}
