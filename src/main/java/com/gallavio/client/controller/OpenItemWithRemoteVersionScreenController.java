package com.gallavio.client.controller;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

/**
 * Open item screen of items that can be played from their remote version: before playing an
 * item that is only on the server, its playback url and transcoding status are asked again.
 */
public abstract class OpenItemWithRemoteVersionScreenController extends OpenItemScreenController {

    private static final String TAG_LOG = OpenItemWithRemoteVersionScreenController.class.getSimpleName();

    public OpenItemWithRemoteVersionScreenController() {
        super();
    }

    /**
     * The play control was pressed: pauses what is playing, plays otherwise.
     */
    public void onPlay() {
        if (player == null) {
            return;
        }
        if (isPlaying() || isPreparing()) {
            player.pause();
        } else {
            doPlay();
        }
    }

    /**
     * Plays the current item, off the UI thread since a remote item is first refreshed from the
     * server.
     */
    protected void doPlay() {
        if (player == null) {
            return;
        }
        final ItemLocation itemLocation = getCurrentItemLocation();
        new Thread(new Runnable() {
            public void run() {
                if (itemLocation != ItemLocation.NO_ITEM_LOCATION
                        && itemLocation.getFullItem().isRemoteOnly()
                        && PlatformFactory.createNetworkStatus().isConnected()) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Refreshing the remote version of " + itemLocation.getId());
                    }
                    itemLocation.refreshLocationsFromServer();
                }
                player.play(screen);
            }
        }, "OpenItemPlay").start();
    }
}
