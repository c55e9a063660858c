/*
 * Keeps a configuration flag saying whether the roaming notice was already shown during the
 * current roaming period, and clears it once roaming ends.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.util.Log;

public class RoamingNotificationController {
    private final static String TAG_LOG = "RoamingNotificationController";

    /**
     * Returns the flag as stored before this call, then aligns it with roaming. Example: first
     * roaming call returns false and stores true; the next returns true; once not roaming, returns
     * true and stores false.
     */
    public static boolean isRoamingNotificationDisplayedBefore(NetworkStatus networkStatus) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        boolean isDisplayedBefore = configuration.isRoamingNotificationDisplayedBefore();

        boolean isRoamingActive = networkStatus.isNetworkRoaming();

        if (!isDisplayedBefore && isRoamingActive) {
            configuration.setRoamingNotificationDisplayedBefore(true);
            configuration.save();
        }

        if (!isRoamingActive && isDisplayedBefore) {
            configuration.setRoamingNotificationDisplayedBefore(false);
            configuration.save();
        }

        Log.debug(TAG_LOG, () -> "isRoamingNotificationDisplayedBefore returned value: " + isDisplayedBefore);

        return isDisplayedBefore;
    }
}
