package com.gallavio.client.monitor;

import java.util.HashMap;

/**
 * The reports every monitor accepts: plain events, app information values and app errors.
 */
public interface BaseMonitor {

    void sendEvent(String name);

    void sendAppInfo(String key, long value);

    void sendAppInfo(String key, String value);

    void sendAppError(String error, HashMap<String, String> params);
}
