/*
 * Listens on the bus for RefreshMessage and tracks one refresh at a time. START resets the cancel
 * flag, tells the listener and opens a LastActivityReport. SOURCE_SUCCESS and SOURCE_FAILURE cache
 * the source report per plugin, and only successes also feed the activity report. END passes the
 * cached reports to the listener, then sends the notification and clears the cache and folder
 * error, unless the refresh will be retried and was not cancelled. Finally END completes the
 * activity report.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Handler for the refresh messages.
 */
public class RefreshMessageHandler implements BusMessageHandler {

    private static final String TAG_LOG = RefreshMessageHandler.class.getSimpleName();

    /**
     * Reports grouped by plugin. They are kept across retried refreshes until a final END clears
     * them.
     */
    private Hashtable<RefreshablePlugin, Vector<GallavioSourceReport>> cachedSourceReports;
    private int folderSyncErrorCode;
    private RefreshListener listener;
    private LastActivityReport activityReport;
    private boolean cancelledByUser;
    private boolean gotGenericChanges = false;
    private Controller controller;

    public RefreshMessageHandler(Controller controller) {
        this.controller = controller;
        cachedSourceReports = new Hashtable<RefreshablePlugin, Vector<GallavioSourceReport>>();
        folderSyncErrorCode = FolderSyncTask.ERROR_CODE_NONE;
        // Registering in the constructor means messages arrive as soon as the handler exists.
        Bus.getInstance().registerMessageHandler(RefreshMessage.class, this);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.gallavio.util.bus.BusMessageHandler#receiveMessage(com.gallavio.util
     * .bus.BusMessage)
     */
    public void receiveMessage(BusMessage message) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "receiveMessage " + message);
        }
        if (message instanceof RefreshMessage) {
            RefreshMessage refreshMessage = (RefreshMessage)message;
            switch (refreshMessage.getCode()) {
                case RefreshMessage.SOURCE_START:
                    break;
                case RefreshMessage.SOURCE_SUCCESS:
                    // activityReport is null before START and after END, so reports outside a
                    // refresh are only cached.
                    if (activityReport != null) {
                        activityReport.processSyncReport(refreshMessage.getReport());
                    }
                    sourceRefreshCompleted(refreshMessage.getReport());
                    break;
                case RefreshMessage.SOURCE_FAILURE:
                    sourceRefreshCompleted(refreshMessage.getReport());
                    break;
                case RefreshMessage.FOLDERS_START:
                    break;
                case RefreshMessage.FOLDERS_SUCCESS:
                    break;
                case RefreshMessage.FOLDERS_FAILURE:
                    folderRefreshFailed(refreshMessage.getErrorCode());
                    break;
                case RefreshMessage.START:
                    refreshStarted();
                    // Each START creates a new report. An unfinished earlier one is dropped
                    // without being sent.
                    activityReport = new LastActivityReport(controller);
                    activityReport.activityStarted();
                    break;
                case RefreshMessage.END:
                    refreshCompleted(refreshMessage.getWillBeRetried());
                    if (activityReport != null) {
                        activityReport.activityCompleted();
                        activityReport = null;
                    }
                    break;
                case RefreshMessage.USER_CANCEL:
                    refreshCancelled();
                    break;
                case RefreshMessage.MEDIA_START:
                    break;
                case RefreshMessage.MEDIA_END:
                    break;
                case RefreshMessage.GENERIC_CHANGES_HAPPEN:
                    gotGenericChanges = true;
                    break;
                case RefreshMessage.GENERIC_CHANGES_DIDNT_HAPPEN:
                    gotGenericChanges = false;
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.gallavio.util.bus.BusMessageHandler#runOnSeparateThread()
     */
    public boolean runOnSeparateThread() {
        // Returning false asks the bus not to hand these messages to a separate thread.
        return false;
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.listener = refreshListener;
    }

    private void refreshStarted() {
        cancelledByUser = false;
        if (listener != null) {
            listener.refreshStarted();
        }
    }

    /**
     * If willBeRetried is true and there was no cancel, the cache is kept, so the next attempt's
     * reports add to it. If willBeRetried is false, or the user cancelled, the notification is
     * sent and the cache cleared. The listener receives the live table, which is cleared right
     * after it returns.
     */
    private void refreshCompleted(boolean willBeRetried) {
        if (listener != null) {
            listener.refreshCompleted(cachedSourceReports, cancelledByUser, willBeRetried);
        }

        // We should send a notification for failed refreshes only if it will not be retried
        if (!willBeRetried || cancelledByUser) {
            // Send the notification message
            sendNotificationMessage();

            // Clear up anything we have cached
            cachedSourceReports.clear();
            this.folderSyncErrorCode = FolderSyncTask.ERROR_CODE_NONE;
        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "The refresh will be retried, do not show any notification");
            }
        }
    }

    private void refreshCancelled() {
        cancelledByUser = true;
    }

    private void sourceRefreshCompleted(GallavioSourceReport report) {
        // Cache the report for later use
        addSourceReport(report);
    }

    private void addSourceReport(GallavioSourceReport sourceReport) {
        // Reports without a plugin are dropped, since Hashtable rejects null keys.
        if (sourceReport == null) {
            return;
        }
        RefreshablePlugin refreshablePlugin = sourceReport.getRefreshablePlugin();
        if (refreshablePlugin == null) {
            return;
        }
        Vector<GallavioSourceReport> cachedRefreshablePluginReports = null;
        if (cachedSourceReports.containsKey(refreshablePlugin)) {
            cachedRefreshablePluginReports = cachedSourceReports.get(refreshablePlugin);
        } else {
            cachedRefreshablePluginReports = new Vector<GallavioSourceReport>();
            cachedSourceReports.put(refreshablePlugin, cachedRefreshablePluginReports);
        }
        cachedRefreshablePluginReports.addElement(sourceReport);
    }

    private void folderRefreshFailed(int errorCode) {
        this.folderSyncErrorCode = errorCode;
    }

    private void sendNotificationMessage() {
        new RefreshNotification(this.cachedSourceReports, this.folderSyncErrorCode,controller)
                .sendIfFailed();
    }

    /**
     * The table passed to refreshCompleted is the handler's own cache, not a copy.
     */
    public static interface RefreshListener {
        void refreshStarted();
        void refreshCompleted(Hashtable<RefreshablePlugin, Vector<GallavioSourceReport>> sourceReports, boolean cancelled, boolean willBeRetried);
    }

}
