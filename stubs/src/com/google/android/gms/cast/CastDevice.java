package com.google.android.gms.cast;

import android.os.Bundle;

/**
 * Stand-in for Google Play services Cast's CastDevice (no Chromecast is ever found here): the Cast
 * device a media route stands for, read from the route's extras.
 */
public final class CastDevice {

    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";

    private final String deviceId;

    private CastDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    /** Null when the extras name no Cast device, as for every route here. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_DEVICE_ID) == null) {
            return null;
        }
        return new CastDevice(extras.getString(EXTRA_DEVICE_ID));
    }
}
