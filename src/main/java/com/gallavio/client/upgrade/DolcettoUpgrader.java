/*
 * Performs the one-time Dolcetto upgrade when the configuration's pending flag is set, then clears
 * the flag and saves the configuration. The upgrade first resets a newly created Labels instance
 * and the singleton's labels sync manager. It then upgrades the controller's label database
 * schema. Only the schema step catches exceptions. An exception from the reset step leaves
 * upgradeIfNeeded before the flag is cleared, so the upgrade runs again on the next call.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;

public class DolcettoUpgrader {
    private static final String TAG_LOG = "DolcettoUpgrader";

    private final Controller controller;

    public DolcettoUpgrader(Controller controller) {
        this.controller = controller;
    }

    public void upgradeIfNeeded() {
        if (controller.getConfiguration().isDolcettoUpgradePending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Performing upgrade to Dolcetto version 18");
            }

            upgrade();

            controller.getConfiguration().setDolcettoUpgradePending(false);
            controller.getConfiguration().save();
        }
    }

    private void upgrade() {
        resetLabels();
        upgradeLabelsDbSchema();
    }

    private void upgradeLabelsDbSchema() {
        try {
            controller.getLabels().upgradeDBToDolcetto();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Label upgrade failed: " + e.getMessage());
        }
    }

    private void resetLabels() {
        Labels labels = new Labels();

        labels.reset();

        Controller.getInstance().getLabelsSyncManager().reset();
    }
}
