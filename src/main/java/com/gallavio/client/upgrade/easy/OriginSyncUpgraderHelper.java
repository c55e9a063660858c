package com.gallavio.client.upgrade.easy;

import com.gallavio.client.refreshable.RefreshablePlugin;

import java.util.Vector;

/**
 * Marks a plugin's origins as to be fetched again from the server at the next refresh (last sync
 * status 159 with the pending origins), as the big upgraders do.
 */
class OriginSyncUpgraderHelper {

    static boolean setOriginPending(RefreshablePlugin plugin, String origin) {
        if (plugin == null || plugin.getConfig() == null) {
            return false;
        }
        Vector<String> origins = new Vector<String>(plugin.getConfig().getPendingOrigins());
        if (!origins.contains(origin)) {
            origins.add(origin);
        }
        plugin.getConfig().setLastSyncStatus(159);
        plugin.getConfig().setPendingOrigins(origins);
        plugin.getConfig().save();
        return true;
    }
}
