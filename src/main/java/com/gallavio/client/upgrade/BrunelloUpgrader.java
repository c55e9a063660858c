/*
 * Runs the one-time Brunello upgrade when the configuration marks it as pending, then clears that
 * flag, saves the configuration and returns true. The upgrade has three steps. It marks the
 * pictures source plugin and the family plugin with last sync status 159. It copies every service
 * held by an ExternalServiceCache into the controller's ExternalServices. When the controller has
 * labels, it upgrades the label database for the share-label feature. Each step catches and logs
 * any Throwable itself, so a failing step does not stop the later ones and the flag is still
 * cleared.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServiceCache;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Labels;
import com.gallavio.util.Log;

/**
 * Utility class to run Brunello upgrade.
 */
public class BrunelloUpgrader {
    
    private static final String TAG_LOG = "BrunelloUpgrader";
    
    private Controller controller;    
    private Configuration configuration;
    private RefreshablePluginManager refreshablePluginManager;
        
    /**
     * Configuration and plugin manager are read from the controller once, here, and reused by
     * every later call.
     */
    public BrunelloUpgrader(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
    }

    /**
     * Returns false without touching anything when the flag is not set, so repeated calls after a
     * successful run do nothing.
     */
    public boolean upgradeIfNeeded() {
        if (configuration.isBrunelloUpgradePending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Performing upgrade to Brunello version 15");
            }
            upgrade();
            // The flag is cleared only after upgrade returns, so an exception escaping upgrade
            // would leave it set for the next call.
            configuration.setBrunelloUpgradePending(false);
            configuration.save();
            return true;
        }
        return false;
    }
    
    private void upgrade() {
        setOriginsSyncPendingFlag();
        migrateExternalServices();
        // Labels may be null; the label database step is then skipped.
        if (controller.getLabels() != null) {
            upgradeLabelDB(controller.getLabels());
        }
    }
    
    private void setOriginsSyncPendingFlag() {
        try {
            // Both plugins share one try block, so if marking the pictures plugin throws, the
            // family plugin is not marked.
            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.PICTURES_ID));
            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getFamilyPlugin());
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to set origins sync pending flag", t);
        }
    }
    
    /**
     * Sets all the origins for a given plugin to sync pending
     * @param plugin the plugin to modify
     */
    private void setOriginsSyncPendingFlagForPlugin(RefreshablePlugin plugin) {
        // A plugin that does not exist is skipped, not treated as an error.
        if (plugin != null) {
            plugin.getConfig().setLastSyncStatus(159);
            plugin.getConfig().save();
        }
    }
    
    private void migrateExternalServices() {
        try {
            // A fresh cache is read here; if saving one service throws, the services saved before
            // it stay saved and the rest are skipped.
            ExternalServiceCache cache = new ExternalServiceCache();
            ExternalServices externalServices = controller.getExternalServices();
            for (Service service: cache.getCachedServices()) {
                externalServices.saveService(service);
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to migrate external services", t);
        }
    }
    
    private void upgradeLabelDB(Labels labels) {
        try {
            labels.upgradeDBWithShareLabelFeature();
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to upgrade label", t);
        }
    }
}
