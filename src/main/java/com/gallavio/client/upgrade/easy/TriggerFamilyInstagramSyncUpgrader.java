/*
 * Marks the instagram origin of the family plugin as pending, so its items are fetched again at
 * the next refresh.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

/**
 * Fetches the Instagram items of the family hub again.
 */
class TriggerFamilyInstagramSyncUpgrader implements EasyUpgrader {

    private static final String TAG_LOG = "TriggerFamilyInstagramSyncUpgrader";

    @Override
    public boolean upgrade() {
        try {
            // False when the family plugin or its config is null, leaving the upgrade pending for
            // the next start.
            return OriginSyncUpgraderHelper.setOriginPending(
                    Controller.getInstance().getRefreshablePluginManager().getFamilyPlugin(), "instagram");
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error upgrading", e);
            return false;
        }
    }
}
