package com.appsflyer;

import android.app.Application;

/**
 * Stand-in for the AppsFlyer SDK (no attribution service here): tracking is never started.
 */
public final class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String key) {
        // nothing is tracked
    }
}
