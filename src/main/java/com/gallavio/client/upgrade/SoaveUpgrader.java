package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.storage.SQLTable;
import com.gallavio.util.Log;

/**
 * Utility class to run killer features settings upgrade.
 */
public class SoaveUpgrader {
  
    /** The tag used for log messages */
    private static final String TAG_LOG = "SoaveUpgrader";
  
    Configuration config;

    public SoaveUpgrader() {
       config = Controller.getInstance().getConfiguration();
    }
   
   /**
    *  Upgrades the client if needed.
    *   
    * @return true if an upgrade was performed
    */
   public boolean upgradeIfNeeded() {
      // The flag is cleared only after performUpgrade returns. An exception out of it keeps the
      // flag set. Returns true only when the upgrade ran.
      if (config.isSoaveUpgradePending()) {
         performUpgrade();

         config.setSoaveUpgradePending(false);
         return true;
      }

      return false;
   }

   /**
    * Migrates the bandwidth saver setting to the new status, based on which of
    * BANDWIDTH_SAVER and BANDWIDTH_SAVER_LARGE_ITEM_MAX_SIZE was saved, then
    * upgrades the family members table and enables the family plugin.
    */
   protected void performUpgrade() {
        int bandwidthSaver = config.loadIntKey("BANDWIDTH_SAVER", 0);
        boolean largeSize = config.loadBooleanKey("BANDWIDTH_SAVER_LARGE_ITEM_MAX_SIZE", false);
        // Migrate old auto-import feature setting into new one
        config.setAutomaticImportItemsIntoDigitalLife(Controller.getInstance().getCustomization().isAutomaticImportItemsIntoDigitalLife());
        // Mapping: BANDWIDTH_SAVER 0 with the large-size flag becomes status 2; BANDWIDTH_SAVER 2
        // becomes status 1. Any other combination leaves the status unchanged.
        if (bandwidthSaver == 0 && largeSize) {
            config.setBandwidthSaverStatus(2);
        } else if (bandwidthSaver == 2) {
            config.setBandwidthSaverStatus(1);
            config.setAutomaticImportItemsIntoDigitalLife(false);
        }
        upgradeFamilyMembersTable();
        overrideFamilyPluginEnabledSetting();
   }

    /**
     * Has no catch. A null family plugin throws out of upgradeIfNeeded and leaves the Soave flag
     * pending.
     */
    private void overrideFamilyPluginEnabledSetting() {
        // Force the local family plugin setting to enabled
        Controller controller = Controller.getInstance();
        controller.getRefreshablePluginManager().getFamilyPlugin().getConfig().setEnabled(true);
    }

    /**
     * Adds the owner and family id columns to the family members table.
     */
    private void upgradeFamilyMembersTable() {
        try {
            Controller controller = Controller.getInstance();

            // The cast requires an SQL-backed table; a ClassCastException is caught and logged
            // below.
            SQLTable table = (SQLTable) controller.getRefreshablePluginManager().getFamilyPlugin().getFamilyMembersTable();

            table.open();
            // Existing rows get the default 0 in both new columns.
            table.addColumn("member_is_owner", "integer", "0");
            table.addColumn("member_family_id", "integer", "0");
            // Skipped when addColumn throws, leaving the table open.
            table.close();
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to migrate family members table", ex);
            
        }
    }
}
