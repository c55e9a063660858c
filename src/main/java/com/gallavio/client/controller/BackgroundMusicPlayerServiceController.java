package com.gallavio.client.controller;

import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;

/**
 * Decisions of the background music player that do not depend on Android.
 */
public class BackgroundMusicPlayerServiceController {

    private BackgroundMusicPlayerServiceController() {
    }

    /**
     * The user is asked before streaming over mobile data: the item to play is only on the
     * server, the phone is not on Wi-Fi and the user has not answered for this playback yet.
     */
    public static boolean isTrackPlaybackQuestionNeeded(Playback playback, ItemLocation currentItem) {
        if (playback == null || currentItem == null || currentItem == ItemLocation.NO_ITEM_LOCATION) {
            return false;
        }
        if (playback.getPlaybackMode() != Playback.PlaybackMode.UNDEFINED) {
            return false;
        }
        FileLocation item = currentItem.getFullItem();
        if (item == null || !item.isRemoteOnly()) {
            return false;
        }
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        return networkStatus.isMobileConnected() && !networkStatus.isWiFiConnected();
    }
}
