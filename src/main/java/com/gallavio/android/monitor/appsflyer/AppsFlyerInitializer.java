/*
 * Starts AppsFlyer tracking when the app's resources enable it, reading the SDK key from resources
 * as well.
 */
package com.gallavio.android.monitor.appsflyer;

import android.app.Application;
import android.content.res.Resources;

import com.appsflyer.AppsFlyerLib;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

public class AppsFlyerInitializer {

    private static final String TAG_LOG = AppsFlyerInitializer.class.getSimpleName();

    private final Application application;

    private final Resources resources;

    /**
     * Construction goes through this factory, since the constructor is private.
     */
    public static AppsFlyerInitializer getNewInstance(Application application, Resources resources) {
        return new AppsFlyerInitializer(application, resources);
    }

    private AppsFlyerInitializer(Application application, Resources resources) {
        this.application = application;
        this.resources = resources;
    }

    public void init() {
        // Any exception, such as a missing resource, is logged and swallowed so startup carries on
        // without tracking.
        try {
            if (resources.getBoolean(R.bool.use_appsflyer)) {
                AppsFlyerLib.getInstance().startTracking(application, resources.getString(R.string.appsflyer_sdk_key));
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error initializing AppsFlyer", e);
        }
    }
}
