package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (no crash-report service here): starting kits does nothing.
 */
public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        // nothing is started
    }
}
