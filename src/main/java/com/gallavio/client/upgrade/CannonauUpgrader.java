/*
 * Runs the one-time Cannonau label database upgrade when the configuration flags it as pending,
 * then clears and saves the flag. A failing label upgrade is logged with its message only, and the
 * flag is still cleared.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;

public class CannonauUpgrader {
    private static final String TAG_LOG = "CannonauUpgrader";

    private Controller controller;
    private Configuration configuration;

    private Labels label;

    public CannonauUpgrader(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        // Labels are captured once at construction; upgrade uses this reference.
        this.label = controller.getLabels();
    }

    public void upgradeIfNeeded() {
        if (configuration.isCannonauUpgradePending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Performing upgrade to Cannonau version 17.6");
            }
            upgrade();
            configuration.setCannonauUpgradePending(false);
            configuration.save();
        }
    }

    /**
     * Protected, so a subclass can replace the upgrade step and keep the flag handling in
     * upgradeIfNeeded.
     */
    protected void upgrade() {
        try {
            label.upgradeDBToCannonau();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Label upgrade failed: " + e.getMessage());
        }
    }

}
