/*
 * Builds a media control row in code for a route controller dialog and keeps it in step with the
 * remote player. onCreate creates the views, registers a cast listener and draws the current
 * state. Every listener event is posted to the main looper, where refresh asks the dialog to
 * update metadata and play state. The public on… and setMetadata methods set the views, and onStop
 * unregisters the listener, so it pairs with onCreate.
 */
package com.gallavio.android.cast;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.client.controller.Cast;
import com.jazz.androidsync.R;
import com.squareup.picasso.Picasso;

/**
 * Builds and runs the media control view of a route controller dialog: the artwork, album and
 * title of the media on the remote player, and a play/pause button. The dialog redraws on every
 * change its cast controller reports.
 */
public class CastControllerDialogHelper<T extends Dialog & RouteControllerDialogInterface> {

    private final T dialog;

    /**
     * Callbacks are posted through this handler so that view work runs on the main thread,
     * whichever thread reports them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LinearLayout mediaControlView;
    private ImageView artView;
    private TextView albumView;
    private TextView titleView;
    private ImageView playPauseButton;
    private ProgressBar bufferingView;

    /**
     * Every event redraws the whole view whatever its result, while a disconnect closes the dialog
     * instead.
     */
    private final Cast.CastListener castListener = new Cast.CastListener() {
        @Override
        public void onCastResult(boolean successful) {
            refreshOnMainThread();
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            refreshOnMainThread();
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            refreshOnMainThread();
        }

        @Override
        public void onDisconnect() {
            mainHandler.post(dialog::dismiss);
        }
    };

    public CastControllerDialogHelper(T dialog) {
        this.dialog = dialog;
    }

    /**
     * Builds the media control view, shows the current media and starts following the cast
     * controller.
     */
    public void onCreate(Context context) {
        mediaControlView = new LinearLayout(context);
        mediaControlView.setOrientation(LinearLayout.HORIZONTAL);
        mediaControlView.setGravity(Gravity.CENTER_VERTICAL);

        // The art, the spinner and the button share this square size, so the row keeps one height
        // whichever of them is visible.
        int artSize = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        artView = new ImageView(context);
        artView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mediaControlView.addView(artView, new LinearLayout.LayoutParams(artSize, artSize));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        albumView = new TextView(context);
        titleView = new TextView(context);
        texts.addView(albumView);
        texts.addView(titleView);
        // Width 0 with weight 1 lets the text column take whatever space the fixed-size views
        // leave.
        mediaControlView.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        bufferingView = new ProgressBar(context);
        bufferingView.setIndeterminate(true);
        bufferingView.setVisibility(View.GONE);
        mediaControlView.addView(bufferingView, new LinearLayout.LayoutParams(artSize, artSize));

        playPauseButton = new ImageView(context);
        playPauseButton.setOnClickListener(v -> dialog.getCastController().togglePlayback());
        mediaControlView.addView(playPauseButton, new LinearLayout.LayoutParams(artSize, artSize));

        // The listener is added before the first refresh, so no change reported after this point
        // is missed.
        dialog.getCastController().addCastListener(castListener);
        refresh();
    }

    public void onStop() {
        // Without this, events would keep posting refreshes and dismissals to a stopped dialog.
        dialog.getCastController().removeCastListener(castListener);
    }

    public View getMediaControlView() {
        return mediaControlView;
    }

    /**
     * The remote player has no media: nothing is shown.
     */
    public void onNoMediaInfo() {
        mediaControlView.setVisibility(View.GONE);
    }

    /**
     * The remote player has media: the view is shown and the previous media's metadata cleared
     * before the new one is set.
     */
    public void onNullMetadata() {
        mediaControlView.setVisibility(View.VISIBLE);
        albumView.setText(null);
        titleView.setText(null);
        showPlaceholder();
    }

    public void setMetadata(String albumName, String title, Uri imageUrl) {
        albumView.setText(albumName);
        titleView.setText(title);
        if (imageUrl != null) {
            // Picasso loads the artwork asynchronously into artView; a null url shows the media
            // type's placeholder instead.
            Picasso.with(artView.getContext()).load(imageUrl).into(artView);
        } else {
            showPlaceholder();
        }
    }

    public void onPlaying() {
        showPlayPause(R.drawable.openitem_btnpause, true);
    }

    public void onPaused() {
        showPlayPause(R.drawable.play, true);
    }

    public void onIdle() {
        showPlayPause(R.drawable.play, true);
    }

    /**
     * Finished media is not restarted by togglePlayback, so the button is disabled.
     */
    public void onFinished() {
        // The button stays disabled, with its image unchanged, until a later state goes through
        // showPlayPause.
        playPauseButton.setEnabled(false);
    }

    public void onBuffering() {
        bufferingView.setVisibility(View.VISIBLE);
        // The spinner takes the button's place until the next play state calls showPlayPause.
        playPauseButton.setVisibility(View.GONE);
    }

    public void onPlayStateDefault() {
        showPlayPause(R.drawable.play, true);
    }

    /**
     * Each play state goes through here, hiding the buffering spinner. Since every caller passes
     * true, a button disabled by onFinished is enabled again.
     */
    private void showPlayPause(int drawable, boolean enabled) {
        bufferingView.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(drawable);
        playPauseButton.setEnabled(enabled);
    }

    private void showPlaceholder() {
        // A placeholder of 0 or less means none, so the old art is cleared rather than left
        // showing stale media.
        int placeholder = dialog.getCorrectPlaceholderByType(dialog.getCastController().getMediaType());
        if (placeholder > 0) {
            artView.setImageResource(placeholder);
        } else {
            artView.setImageDrawable(null);
        }
    }

    private void refreshOnMainThread() {
        mainHandler.post(this::refresh);
    }

    private void refresh() {
        // Both values are read fresh from the dialog and the cast controller, not taken from the
        // event that triggered the refresh.
        dialog.updateMetadata();
        dialog.updatePlayPauseState(dialog.getCastController().getPlayerState());
    }
}
