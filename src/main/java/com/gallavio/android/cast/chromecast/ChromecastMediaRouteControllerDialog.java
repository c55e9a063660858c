/*
 * Serves as the Android media route controller dialog for Chromecast playback and hands nearly all
 * view and state work to a shared CastControllerDialogHelper. The cast controller singleton
 * supplies the current media info, player state and remote player. The dialog translates these
 * into helper calls: metadata into setMetadata, player states into onPlaying, onPaused, onIdle and
 * similar. The helper is created with the dialog and prepared in the constructor, then provides
 * the media control view, and is stopped before the dialog itself stops.
 */
package com.gallavio.android.cast.chromecast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.view.View;

import com.gallavio.android.cast.CastControllerDialogHelper;
import com.gallavio.android.cast.RouteControllerDialogInterface;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.images.WebImage;
import com.jazz.androidsync.R;

/**
 * A control dialog to control a media stream.
 */
public class ChromecastMediaRouteControllerDialog extends MediaRouteControllerDialog
                                                  implements RouteControllerDialogInterface {

    private static final String TAG_LOG = "ChromecastMediaRouteControllerDialog";

    /**
     * Created with this dialog as its owner, so the helper exists before the constructor body runs
     * helper.onCreate.
     */
    private final CastControllerDialogHelper<ChromecastMediaRouteControllerDialog> helper =
            new CastControllerDialogHelper<>(this);

    /**
     * Assigned only in the idle branch of updatePlayPauseState, where it is reloaded from the
     * controller on each idle update.
     */
    private RemoteMediaPlayer mediaPlayer;

    public ChromecastMediaRouteControllerDialog(Context context) {
        super(context, R.style.chromecast_casting_dialog);
        helper.onCreate(context);
    }

    @Override
    public ChromecastController getCastController() {
        // Looks up the singleton on every call instead of caching it, so each update reads the
        // controller's current state.
        return ChromecastController.getInstance();
    }

    @Override
    protected void onStop() {
        // The helper is stopped before the base dialog runs its own stop handling.
        helper.onStop();
        super.onStop();
    }

    @Override
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        return helper.getMediaControlView();
    }

    @Override
    public void updateMetadata() {
        MediaInfo info = getCastController().getRemoteMediaPlayerInfo();
        // With no media info the helper is told once and no metadata is set; otherwise
        // onNullMetadata runs before any metadata is applied.
        if (info == null) {
            helper.onNoMediaInfo();
            return;
        } else {
            helper.onNullMetadata();
        }

        if (info.getMetadata() != null) {
            MediaMetadata metadata = info.getMetadata();
            // The metadata's title key fills the albumName argument and its subtitle key fills the
            // title argument.
            String albumName = metadata.getString(MediaMetadata.KEY_TITLE);
            String title = metadata.getString(MediaMetadata.KEY_SUBTITLE);
            // Only the first image's URL is used; with no images the helper receives a null URL.
            Uri imageUrl = metadata.hasImages()  ? metadata.getImages().get(0).getUrl() : null;
            helper.setMetadata(albumName, title, imageUrl);
        }
    }

    @Override
    public void updatePlayPauseState(int playState) {
        switch (playState) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                helper.onPlaying();
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                helper.onPaused();
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                // We should check whenever the video is finished or not
                helper.onIdle();
                // In the idle case onIdle always runs, and onFinished runs after it only when the
                // remote player reports a finished idle reason. For example, idle after a user
                // stop gives only onIdle, while idle at the end of the stream gives onIdle then
                // onFinished.
                mediaPlayer = getCastController().getmRemoteMediaPlayer();
                if (mediaPlayer != null && mediaPlayer.getMediaStatus() != null) {
                    // This reads the controller's current player state, not the playState
                    // argument, and both the state and the idle reason must match.
                    if (getCastController().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE &&
                            mediaPlayer.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
                        helper.onFinished();
                    }
                }
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                helper.onBuffering();
                break;
            default:
                // Any other value, such as an unknown state, goes to the helper's default
                // handling.
                helper.onPlayStateDefault();
                break;
        }
    }

    @Override
    public int getCorrectPlaceholderByType(int type) {
        // Type 1 maps to the video placeholder drawable and type 4 maps to 0, which means no
        // resource id. Every other type returns -1; for example, type 2 gives -1.
        int image = -1;
        switch (type) {
            case 4:
                image = 0;
                break;
            case 1:
                image = R.drawable.common_imgvideo;
                break;
        }
        return image;
    }
}
