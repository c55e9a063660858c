package com.gallavio.client.controller;

import android.app.Activity;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.SyncSettingsScreen;
import com.gallavio.util.Log;

/**
 * The sync settings: roaming, log level, analytics and bandwidth saver. The values are shown from
 * the configuration and written back to it on save; the send log command sends the client log to
 * the server.
 */
public class SyncSettingsScreenController {

    private static final String TAG_LOG = "SyncSettingsScreenController";

    /**
     * The configuration key of the analytics status, read by Configuration.getMonitorStatus.
     */
    private static final String CONF_KEY_MONITOR_STATUS = "MONITOR_STATUS";

    private final Controller controller;
    private final SyncSettingsScreen screen;
    private final Activity activity;
    private final Configuration configuration;
    private final Customization customization;

    private final boolean bandwidthSaverShown;
    private boolean logShown;
    private boolean analyticsShown;

    // The values as shown when the screen was initialized
    private int originalRoamingStatus;
    private int originalLogLevel;
    private int originalMonitorStatus;

    /**
     * The bandwidth saver setting is created here, so the screen can place it with its views.
     */
    public SyncSettingsScreenController(Controller controller, SyncSettingsScreen screen,
            boolean fromScratch, Activity activity) {
        this.controller = controller;
        this.screen = screen;
        this.activity = activity;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();

        screen.removeAllItems();
        bandwidthSaverShown = customization.useBandwidthSaverMedia();
        if (bandwidthSaverShown) {
            screen.createBandwidthSaverSetting(fromScratch);
        }
    }

    /**
     * Shows the stored values and hides the sections the customization leaves out.
     */
    public void initializate() {
        screen.setRoamingMode(configuration.getRoamingSaverStatus());
        screen.setViewLogLevel(configuration.getLogLevel());
        screen.setMonitorStatus(configuration.getMonitorStatus());

        logShown = customization.isLogEnabledInSettingsScreen();
        if (!logShown) {
            screen.hideLogsSection();
        } else if (!customization.sendLogEnabled()) {
            screen.hideSendLogCommand();
        }
        analyticsShown = customization.isMonitorFrameworkEnabled();
        if (!analyticsShown) {
            screen.hideAnalyticsSettings();
        }

        // Read back from the screen, which may show a stored value in its own coding
        originalRoamingStatus = screen.getRoamingStatus();
        originalLogLevel = screen.getViewLogLevel();
        originalMonitorStatus = screen.getMonitorStatus();
    }

    /**
     * The bandwidth saver setting reports its own changes to the screen.
     */
    public boolean hasChanges() {
        return screen.getRoamingStatus() != originalRoamingStatus
                || (logShown && screen.getViewLogLevel() != originalLogLevel)
                || (analyticsShown && screen.getMonitorStatus() != originalMonitorStatus);
    }

    public void saveSettings() {
        configuration.setRoamingSaverStatus(screen.getRoamingStatus());
        originalRoamingStatus = screen.getRoamingStatus();

        if (logShown) {
            int logLevel = screen.getViewLogLevel();
            if (logLevel != originalLogLevel) {
                configuration.setLogLevel(logLevel);
                Log.setLogLevel(logLevel);
                originalLogLevel = logLevel;
            }
        }

        if (analyticsShown) {
            int monitorStatus = screen.getMonitorStatus();
            configuration.saveIntKey(CONF_KEY_MONITOR_STATUS, monitorStatus);
            originalMonitorStatus = monitorStatus;
        }

        if (bandwidthSaverShown && configuration.getBandwidthSaverStatus() != screen.getBandwidthSaverStatus()) {
            configuration.setBandwidthSaverStatus(screen.getBandwidthSaverStatus());
            configuration.sendBandwidthSaverStatusToMonitor();
        }

        configuration.save();
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Sync settings saved");
        }
    }

    /**
     * The watched folders for the automatic upload.
     */
    public void showAutoUploadView() {
        controller.getDisplayManager().showScreen(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID);
    }

    /**
     * Sends the log; the command is disabled while it is being sent.
     */
    public void sendLog() {
        SendLogHandler sendLogHandler = new SendLogHandler(controller);
        sendLogHandler.sendLog(new SendLogHandler.SendLogObserver() {
            @Override
            public void sendLogStarted() {
                activity.runOnUiThread(() -> screen.enableSendLogCommand(false));
            }

            @Override
            public void sendLogCompleted(int status) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Send log completed: " + status);
                }
                activity.runOnUiThread(() -> screen.enableSendLogCommand(true));
            }
        });
    }
}
