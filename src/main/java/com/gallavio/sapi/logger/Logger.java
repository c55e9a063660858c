package com.gallavio.sapi.logger;

import com.gallavio.util.Log;

/**
 * Log front for the REST clients: hands on to the app log.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.info(tag, message);
    }

    public static void error(String tag, String message) {
        Log.error(tag, message);
    }
}
