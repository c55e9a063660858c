/*
 * Each request ignores its arguments and returns a completed result with status API_NOT_CONNECTED,
 * and received messages are dropped, so the listeners never fire and media info and status stay
 * null; the Cast library sends requests to the receiver and fills these from its replies.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services Cast's RemoteMediaPlayer (no Chromecast is ever found here):
 * the player of a receiver. Without a receiver no status or metadata ever arrives, so
 * getMediaInfo and getMediaStatus stay null and every request answers "not connected".
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface MediaChannelResult extends Result {
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;
    private OnStatusUpdatedListener onStatusUpdatedListener;
    private OnMetadataUpdatedListener onMetadataUpdatedListener;

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay) {
        return notConnected();
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return notConnected();
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return notConnected();
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return notConnected();
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        return notConnected();
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        onStatusUpdatedListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        onMetadataUpdatedListener = listener;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // no receiver sends messages here
    }

    private static PendingResult<MediaChannelResult> notConnected() {
        MediaChannelResult result = () -> new Status(CommonStatusCodes.API_NOT_CONNECTED);
        return PendingResults.immediatePendingResult(result);
    }
}
