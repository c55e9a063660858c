/*
 * Declares the monitoring operations: setup, an identifier, screen resume and pause tracking,
 * jobs, events, errors, and job and session events. Extra data goes in String-to-String maps. The
 * constants name the monitor kinds that getMonitorId can be compared against.
 */
package com.gallavio.client.monitor;

import com.gallavio.client.ui.Screen;

import java.util.HashMap;
import java.util.Map;

public interface Monitor extends BaseMonitor {

    String MONITOR_EMPTY_ID = "EMPTY";
    String MONITOR_FIREBASE = "FIREBASE";
    String MONITOR_MULTI = "MULTI";

    void init();

    String getMonitorId();

    void onActivityResumed(Screen screen);
    void onActivityResumed(Screen screen, String activityClassName, HashMap<String, String> extra);
    /**
     * Copies any Map into a new HashMap and forwards the copy to the HashMap overload. A HashMap
     * argument binds to the abstract overload directly because it is the more specific type. A
     * null map throws NullPointerException from the HashMap constructor.
     */
    default void onActivityResumed(Screen screen, String activityClassName, Map<String, String> extra) {
        onActivityResumed(screen, activityClassName, new HashMap<String, String>(extra));
    }
    void onActivityResumed(Screen screen, HashMap<String, String> extra);

    void onActivityPaused(Screen screen);

    void startJob(String name, HashMap<String, String> extra);
    void endJob(String name);

    void sendEvent(String name, HashMap<String, String> extra);
    void sendError(String name, HashMap<String, String> extra);

    void sendJobEvent(String jobName, String step, HashMap<String, String> extra);
    void sendJobError(String jobName, String step, HashMap<String, String> extra);

    void sendSessionEvent(String sessionName, HashMap<String, String> extra);
    void sendSessionError(String sessionName, HashMap<String, String> extra);

}
