package com.gallavio.android.monitor;

import android.content.Context;
import android.content.res.Resources;

import com.gallavio.android.monitor.firebase.FirebaseMonitor;
import com.gallavio.android.monitor.multimonitor.MultiMonitor;
import com.jazz.androidsync.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Factory class for the Monitoring system. By reading the available resources provide the monitoring system to use.
 *
 */
public class MonitorFactory {

    public static final String MONITOR_EMPTY = "";

    public static final String MONITOR_FIREBASE = "firebase";

    private static final String TAG_LOG = "MonitorFactory";

    /**
     * Returns the monitoring manager to use in the application. The list of monitors are found or not based on the application resources.
     *
     * @param context (an {@link Context} object)
     * @return The monitoring manager (an {@link AndroidMonitor} object)
     */
    public static AndroidMonitor getMonitorByFactory(Context context) {
        List<AndroidMonitor> monitors = new ArrayList<>();

        Resources res = context.getResources();

        // The flag is read from resources on every call, so each build variant decides which
        // monitors exist.
        if (res.getBoolean(R.bool.monitor_firebase_enabled)) {
            monitors.add(new FirebaseMonitor());
        }

        // The fallback keeps the list handed to MultiMonitor from being empty.
        if (monitors.isEmpty()) {
            monitors.add(new AndroidEmptyMonitor());
        }

        // The result is always wrapped in a MultiMonitor, even when it holds one monitor.
        return new MultiMonitor(monitors);
    }

}
