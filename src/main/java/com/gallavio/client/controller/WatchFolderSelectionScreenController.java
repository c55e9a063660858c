/*
 * Tracks whether any configuration change arrives on the bus while the watch folder selection
 * screen is active and, when the screen is left, sends one analytics event if so. screenResume
 * registers for ConfigurationChangeMessage and clears the flag, receiveMessage sets it, and
 * screenPause unregisters and reports. screenResume must run before screenPause for any change to
 * be seen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Controller of WatchFolderSelectionScreen
 *
 */
public class WatchFolderSelectionScreenController implements BusMessageHandler {
    private static final String TAG_LOG = WatchFolderSelectionScreenController.class.getSimpleName();

    /**
     * Reset on each resume, so several changes during one visit produce a single event.
     */
    private boolean configurationChanged;

    public void screenResume() {
        Bus.getInstance().registerMessageHandler(Configuration.ConfigurationChangeMessage.class, this);
        configurationChanged = false;
    }

    public void screenPause() {
        Bus.getInstance().unregisterMessageHandler(Configuration.ConfigurationChangeMessage.class, this);

        if (configurationChanged) {
            // report event only when configuration changed.
            reportConfigurationChangedToAnalytics();                    
        }
    }

    private void reportConfigurationChangedToAnalytics() {
        Controller controller = Controller.getInstance();
        Log.debug(TAG_LOG, "Auto-Upload configuration changed is reported.");
        // The event tag is the localized text for monitor_tag_watchfolder_conf_changed, sent
        // through the controller's monitor.
        String tag = controller.getLocalization().getLanguage("monitor_tag_watchfolder_conf_changed");
        controller.getMonitor().sendEvent(tag);
    }

    // ---------------------------------------------
    //                BusMessageHandler implementation
    // ---------------------------------------------
    public void receiveMessage(BusMessage message) {
        if (message instanceof Configuration.ConfigurationChangeMessage) {
            handleConfigurationChangedMessage();
        }
    }

    /**
     * Returns false, so the handler does not ask the bus for a separate thread.
     */
    public boolean runOnSeparateThread() {
        return false;
    }
    
    private void handleConfigurationChangedMessage() {
        Log.debug(TAG_LOG, "Configuration has been changed");
        configurationChanged = true;
    }
}
