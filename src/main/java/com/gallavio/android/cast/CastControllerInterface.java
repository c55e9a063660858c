package com.gallavio.android.cast;

import android.content.Context;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.storage.Tuple;

/**
 * What the Android side asks of a cast controller beyond the engine's Cast: the context and media
 * route discovery, and the remote player controls of the route controller dialog.
 */
public interface CastControllerInterface {

    void setContext(Context context);

    void startMediaDiscovery();

    void stopMediaRouterDiscovery();

    /**
     * Identifies the cast implementation.
     */
    String id();

    boolean isItemBeingCastedByUs();

    boolean isItemBeingCastedByUs(Tuple tuple, RefreshablePlugin refreshablePlugin);

    void stopCast();

    /**
     * The cast media type of the item being cast, -1 when none.
     */
    int getMediaType();

    void onCastVolumeUp();

    void onCastVolumeDown();

    void onMuteCast();

    void onStopCast();

    void restartCroutonShown();

    void togglePlayback();

    boolean isRemoteMediaPlaying();

    // Implemented by Cast; declared here for the route controller dialog.

    boolean isCasting();

    int getPlayerState();

    void addCastListener(Cast.CastListener listener);

    void removeCastListener(Cast.CastListener listener);
}
