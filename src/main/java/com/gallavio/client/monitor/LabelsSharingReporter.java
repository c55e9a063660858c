/*
 * Sends a monitor event with trace logging, after checking that a Controller exists and that the
 * user allows monitoring.
 */
package com.gallavio.client.monitor;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.util.HashMap;

public class LabelsSharingReporter {
    public static void reportAnalytics(String eventName, HashMap<String, String> extra, String traceTag) {
        Controller controller = Controller.getInstance();
        // Returning silently when there is no controller lets callers report before the singleton
        // is set up.
        if (controller == null) {
            return;
        }
        if (!controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            return;
        }
        // 3 is the trace log level
        if (Log.isLoggable(Log.TRACE)) {
            // The supplier defers building the message string until trace logging is known to be
            // on.
            Log.trace(traceTag, () -> "Monitor enabled: " + eventName + ", parameters: " + extra.toString());
        }
        controller.getMonitor().sendEvent(eventName, extra);
    }
}
