/*
 * Bus message that carries a refresh lifecycle code, and optionally the plugin, a source report,
 * an error code and retry or cancel flags. Setters return the message itself, so these values can
 * be chained when the message is built before sending.
 */
package com.gallavio.client.engine;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.bus.BusMessage;

/**
 * Refresh message.
 */
public class RefreshMessage extends BusMessage {

    /**
     * Codes returned by getCode, on which RefreshMessageHandler switches, so each value must stay
     * distinct.
     */
    public static final int SOURCE_START       = 0;
    public static final int SOURCE_SUCCESS     = 1;
    public static final int SOURCE_FAILURE     = 2;
    public static final int START              = 3;
    public static final int END                = 4;
    public static final int USER_CANCEL        = 5;
    public static final int FOLDERS_START      = 6;
    public static final int FOLDERS_SUCCESS    = 7;
    public static final int FOLDERS_FAILURE    = 8;
    public static final int GENERIC_CHANGES_HAPPEN = 10;
    public static final int GENERIC_CHANGES_DIDNT_HAPPEN = 11;
    public static final int MEDIA_START = 12;
    public static final int MEDIA_END   = 13;

    private int code;
    private GallavioSourceReport report;
    /**
     * Stays 0 unless set. The handler reads it for FOLDERS_FAILURE.
     */
    private int errorCode;
    private String syncType;
    /**
     * Read by the handler on END to decide whether to hold back the notification and keep cached
     * reports.
     */
    private boolean willBeRetried;
    private boolean cancelled = false;
    private RefreshablePlugin refreshablePlugin;

    /**
     * This constructor sets no plugin, so getRefreshablePlugin returns null.
     */
    public RefreshMessage(int code) {
        this.code = code;
    }

    public RefreshMessage(RefreshablePlugin refreshablePlugin, int code) {
        this.code = code;
        this.refreshablePlugin = refreshablePlugin;
    }

    public RefreshMessage setReport(GallavioSourceReport report) {
        this.report = report;
        return this;
    }

    public int getCode() {
        return code;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    public GallavioSourceReport getReport() {
        return report;
    }

    public RefreshMessage setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public RefreshMessage setWillBeRetried(boolean willBeRetried) {
        this.willBeRetried = willBeRetried;
        return this;
    }

    public boolean getWillBeRetried() {
        return willBeRetried;
    }

    public RefreshMessage setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        return this;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
