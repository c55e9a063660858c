/*
 * Runs the one-time Prosecco upgrade and a separate labels upgrade, each gated by its own
 * configuration flag. When the Prosecco flag is set, the upgrade marks the media and family
 * plugins with sync status 159 and a list of pending origins. It turns device names from the
 * folders table into Mac and Windows PC devices saved through the controller. It adds two album
 * columns to the external services table and requests a sync refresh of the facebook service, then
 * clears and saves the flag. After that, whenever the old-labels flag is set and labels exist,
 * origins are added to old labels. A label schema upgrade comes first, but only when the Prosecco
 * step ran in the same call.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Labels;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Utility class to run Prosecco upgrade.
 */
public class ProseccoUpgrader {
    
    private static final String TAG_LOG = "ProseccoUpgrader";
    
    private Controller controller;    
    private Configuration configuration;
    private RefreshablePluginManager refreshablePluginManager;
    /**
     * May be null; upgradeIfNeeded checks it before any label work.
     */
    private Labels label;

    public ProseccoUpgrader(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
        this.label = controller.getLabels();
    }
    
    /**
     * Performs the upgrade if needed
     * @param includeFacebook whether the facebook origin is set as pending for photos
     */
    public void upgradeIfNeeded(boolean includeFacebook) {
        // Records whether the Prosecco upgrade ran during this call, not whether it is still
        // pending; it decides whether the label schema is upgraded below.
        boolean upgradePending = false;        
        if (configuration.isProseccoUpgradePending()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Performing upgrade to Prosecco version 15.5");
            }
            upgrade(includeFacebook);
            upgradePending = true;
            // Each step inside upgrade catches its own failures, so the flag is cleared even when
            // a step only logged an error.
            configuration.setProseccoUpgradePending(false);
            configuration.save();            
        }
        
        // Upgrade label db if needed (even if prosecco upgrade is not needed)
        if (configuration.isOldLabelsUpgradePending() && label != null) {
            try {
                // The schema upgrade runs only together with the Prosecco upgrade; a later call
                // with only the old-labels flag set just runs addOriginToOldLabels.
                if (upgradePending) {
                    label.upgradeDBWithOrigin();
                }
                label.addOriginToOldLabels(controller);
            } catch (IOException ex) {
                Log.error(TAG_LOG, "Failed to upgrade label", ex);                 
            } catch (Table.ConstraintViolationException ex) {
                Log.error(TAG_LOG, "Failed to upgrade label", ex);                 
            } 
        }
    }
    
    private void upgrade(boolean includeFacebook) {
        // Steps run in this order, and none of them stops the next because each logs its own
        // failure.
        setOriginsSyncPending(includeFacebook);
        migrateDevices();
        addMissingServiceFields();
        refreshFacebookService();
    }
    
    private void setOriginsSyncPending(boolean includeFacebook) {
        // Two origin lists: one with dropbox only, one with facebook and dropbox. For example,
        // with includeFacebook false, pictures get only dropbox while videos still get facebook
        // and dropbox.
        Vector<String> originsToSet = new Vector<String>();
        originsToSet.add("dropbox");
        Vector<String> allOriginsForPhoto = new Vector<String>();
        allOriginsForPhoto.add("facebook");
        allOriginsForPhoto.add("dropbox");
        // All plugins are handled in one try, so a Throwable for one plugin skips every plugin
        // after it.
        try {

            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.PICTURES_ID));
            if(includeFacebook) {
                // The same Vector instances are passed to several plugin configs.
                setPendingOriginsForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.PICTURES_ID), allOriginsForPhoto);
            } else {
                setPendingOriginsForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.PICTURES_ID), originsToSet);
            }

            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.VIDEOS_ID));
            // Videos always get the list that includes facebook, whatever includeFacebook says.
            setPendingOriginsForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.VIDEOS_ID), allOriginsForPhoto);

            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.MUSIC_ID));
            setPendingOriginsForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.MUSIC_ID), originsToSet);

            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.FILES_ID));
            setPendingOriginsForPlugin(refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.FILES_ID),originsToSet);

            setOriginsSyncPendingFlagForPlugin(refreshablePluginManager.getFamilyPlugin());
            setPendingOriginsForPlugin(refreshablePluginManager.getFamilyPlugin(),originsToSet);

        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to set origins sync pending", t);
        }
    }
    
    /**
     * Sets all the origins for a given plugin to sync pending
     * @param plugin the plugin to modify
     */
    private void setOriginsSyncPendingFlagForPlugin(RefreshablePlugin plugin) {
        // Missing plugins are skipped; each config is saved right after its status changes.
        if (plugin != null) {
            plugin.getConfig().setLastSyncStatus(159);
            plugin.getConfig().save();
        }
    }

    private void setPendingOriginsForPlugin(RefreshablePlugin plugin, Vector<String> listOfOrigins) {
        // Null plugins are skipped; the config is saved after each change so the pending origins
        // persist on their own.
        if (plugin != null) {
            plugin.getConfig().setPendingOrigins(listOfOrigins);
            plugin.getConfig().save();
        }
    }

    private void migrateDevices() {
        try {
            // Any failure while reading folders, including opening or closing the table, is caught
            // by the outer Throwable handler and only logged.
            Table foldersTable = refreshablePluginManager.getFoldersSource().getFoldersTable();
            
            QueryResult result = null;
            
            try {
                foldersTable.open();

                QueryFilter qf = foldersTable.createQueryFilter();
                // Filters rows on device_name against an empty string; the loop below still checks
                // each name for null or empty.
                qf.addValueFilter(foldersTable.getColIndexOrThrow("device_name"), true, 1, "");

                result = foldersTable.query(qf);
                
                // At the end of the migration saveDevices() stores the device list
                List<Device> devices = new ArrayList<Device>();
                while (result.hasMoreElements()) {
                    Tuple t = result.nextElement();
                    // The field may be undefined, which gives null; such rows are skipped by the
                    // check below.
                    String deviceName = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("device_name"));
                    if (StringUtil.isNotNullNorEmpty(deviceName)) {
                        // The device type comes from a Device built from the name alone; only Mac
                        // and Windows PC devices are kept, with a localized description.
                        Device d = new Device(deviceName, "", 0L);
                        
                        // We filter out everything but the windows and mac pcs
                        if (d.getDeviceType().equals(Device.DeviceType.MAC_PC) || d.getDeviceType().equals(Device.DeviceType.WINDOWS_PC)) {
                            d.setDeviceDescription(getDeviceDescription(d.getDeviceType()));
                            devices.add(d);
                        }
                    }
                }
                
                // Called once with the full list, which is empty when no row qualifies.
                controller.getDevices().saveDevices(devices);
            } finally {
                // We close the query results, always
                if (result != null) {
                    // Errors from closing the result are ignored so the table close below still
                    // runs.
                    try {
                        result.close();
                    } catch (Exception e) {
                    }
                }
                foldersTable.close();
            }
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Failed to migrate devices", t);
        }
    }
    
    /**
     * @param type Device Type
     * @return device description corresponding to the device type
     */
    private String getDeviceDescription(Device.DeviceType type) {
        // Only Mac and Windows PC types reach this method from migrateDevices; any other type gets
        // an empty string.
        if (type.equals(Device.DeviceType.MAC_PC)) {
            return controller.getLocalization().getLanguage("device_title_mac");
        } else if (type.equals(Device.DeviceType.WINDOWS_PC)) {
            return controller.getLocalization().getLanguage("device_title_windows_pc");
        } else {
            return "";
        }
    }
    
    /**
     * Adds the album attributes and privacy columns to the external services table.
     */
    private void addMissingServiceFields() {
        // The cast and table lookup happen before the try, so an exception from them is not
        // handled in this method.
        SQLTable servicesTable = (SQLTable) new ExternalServices(controller).getTable();
        try {
            servicesTable.open();
            // Both columns are added in one transaction; setTransactionSuccessful is reached only
            // when both addColumn calls succeed.
            servicesTable.beginTransaction();

            // Add two more new columns 
            servicesTable.addColumn("album_attributes", "string");
            servicesTable.addColumn("album_privacy", "string");

            servicesTable.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error adding columns to external services", e);
        } finally {
            // endTransaction and close each have their own try, so a failure in one does not skip
            // the other; both errors are ignored.
            try {
                servicesTable.endTransaction();
            } catch (IOException ioe) {
            }
            try {
                servicesTable.close();
            } catch (IOException ioe1) {
            }
        }
    }
    
    /**
     * Force sync request for facebook service.
     */
    private void refreshFacebookService() {
        try {
            // Failures are logged and do not stop the rest of the upgrade.
            controller.getExternalServices().refreshServiceSync("facebook");
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to refresh facebook service", ex);
        }
    }

    /**
     * Returns the labels captured at construction, which may be null.
     */
    public Labels getLabel() {
        return label;
    }
    
}
