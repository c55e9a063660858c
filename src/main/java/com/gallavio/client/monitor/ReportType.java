package com.gallavio.client.monitor;

/**
 * The kinds of report kept by MockMonitor.
 */
public enum ReportType {
    ACTIVITY_RESUME,
    ACTIVITY_PAUSE,
    EVENT,
    APP_INFO,
    APP_ERROR
}
