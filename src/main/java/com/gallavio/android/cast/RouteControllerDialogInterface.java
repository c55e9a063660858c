package com.gallavio.android.cast;

/**
 * A route controller dialog: it shows the media of its cast controller, and CastControllerDialogHelper
 * asks it to redraw when the remote player changes.
 */
public interface RouteControllerDialogInterface {

    CastControllerInterface getCastController();

    /**
     * Shows the metadata of the media loaded on the remote player.
     */
    void updateMetadata();

    /**
     * Shows the given remote player state.
     */
    void updatePlayPauseState(int playState);

    /**
     * The drawable shown for a cast media type while there is no image, 0 or -1 for none.
     */
    int getCorrectPlaceholderByType(int type);
}
