/*
 * Marks the instagram origin of the gallery source as pending, so its items are fetched again at
 * the next refresh.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.util.Log;

/**
 * Fetches the Instagram items of the gallery again, now that the gallery shows that origin.
 */
class TriggerInstagramFullSyncUpgrader implements EasyUpgrader {

    private static final String TAG_LOG = "TriggerInstagramFullSyncUpgrader";

    @Override
    public boolean upgrade() {
        try {
            // False when the gallery plugin or its config is null; an exception is logged and also
            // gives false, so the upgrade stays pending.
            return OriginSyncUpgraderHelper.setOriginPending(
                    Controller.getInstance().getRefreshablePluginManager().getSourcePlugin(RefreshablePluginManager.GALLERY_ID), "instagram");
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error upgrading", e);
            return false;
        }
    }
}
