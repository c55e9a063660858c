package com.gallavio.client.controller;

import com.gallavio.util.Log;

/**
 * Answers whether a server feature can be used, from the server capabilities.
 */
public class FeaturesHelper {

    private static final String TAG_LOG = FeaturesHelper.class.getSimpleName();

    private final ServerCaps serverCaps;

    public FeaturesHelper(ServerCaps serverCaps) {
        this.serverCaps = serverCaps;
    }

    /**
     * An unknown server version counts as not supported.
     */
    public boolean isSupported(ServerCaps.Feature feature) {
        try {
            return serverCaps.isSupported(feature);
        } catch (UnknownSapiVersionException e) {
            Log.debug(TAG_LOG, "Unknown sapi version, " + feature + " considered not supported");
            return false;
        }
    }

    /**
     * Same check on the capabilities of the current configuration.
     */
    public static boolean isFeatureSupported(ServerCaps.Feature feature) {
        return new FeaturesHelper(ServerCaps.from(Controller.getInstance().getConfiguration())).isSupported(feature);
    }
}
