package com.gallavio.client.ui;

/**
 * Monitoring, roaming, log level and bandwidth saver values are plain ints, so each getter and
 * setter pair must use the same codes.
 */
public interface SyncSettingsScreen {

    public void removeAllItems();

    /**
     * Hide Roaming settings
     */
    public void hideRoamingSection();

    /**
     * Hide settings available for Analytics service
     */
    public void hideAnalyticsSettings();

    /**
     * Separate calls: the first hides only the send-log command, the second hides the whole logs
     * section.
     */
    public void hideSendLogCommand();
    public void hideLogsSection();

    /**
     * Show/hide the command to send the log
     */
    public void enableSendLogCommand(boolean enabled);

    /**
     * Set the status of monitoring
     */
    public void setMonitorStatus(int status);

    /**
     * Get the status of monitoring
     */
    public int getMonitorStatus();

    /**
     * Get the roaming status
     */
    public int getRoamingStatus();

    /**
     * Sets the roaming status
     */
    public void setRoamingMode(int mode);

    /**
     * Get the view log level
     */
    public int getViewLogLevel();

    /**
     * Sets the view log level
     */
    public void setViewLogLevel(int logLevel);

    /**
     * Create BandwidthSaver SettingsUIItem
     * @param isChecked Initial status
     * @return SettingsUIItem
     */
    public SettingsUIItem createBandwidthSaverSetting(boolean isChecked);

    /**
     * Return BandwidthSaver status
     */
    public int getBandwidthSaverStatus();

    /**
     * The large-item checkbox is read separately from the int returned by getBandwidthSaverStatus.
     */
    public boolean getBandwidthSaverLargeItemCheckBoxStatus();
}
