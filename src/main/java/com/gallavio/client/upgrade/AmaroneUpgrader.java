package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.controller.ProfileModel;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.SQLTable;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Vector;

/**
 * This class handles the Amarone upgrade. It is a simple container executing all
 * the upgrades' routines that need to be performed.
 */
public class AmaroneUpgrader {
    private static final String TAG_LOG = AmaroneUpgrader.class.getSimpleName();

    private Controller controller;
    private Configuration configuration;

    public AmaroneUpgrader(Controller controller) {
        this.controller = controller;
        this.configuration = controller.getConfiguration();
    }

    /**
     * Checks if the upgrade is needed and, if it is, performs it.
     *
     * @return always false
     */
    public boolean upgradeIfNeeded() {

        // If upgrades happens
        if (configuration.isAmaroneUpgradePending()) {
            // The pending flag is cleared only after upgrade() returns. If a step throws, the flag
            // stays set and the whole upgrade runs again next time.
            upgrade();
            // Mark the upgrade as done, we don't need it anymore
            configuration.setAmaroneUpgradePending(false);
            configuration.save();
        }
        // Returns false even when the upgrade ran, unlike BarberaUpgrader, which reports whether
        // it ran.
        return false;
    }

    /**
     * Steps run in this order. A step that lets an exception escape skips every step after it.
     */
    protected void upgrade() {
        // Upgrade the profile configuration to the new model
        upgradeProfileConfiguration();
        // Upgrade the Family metadata table adding new columns
        upgradeFamilyMetadata();
        // migrate the old SAPI version to the new SystemInformation model
        upgradeSapiVersion();
        // set the default last native notification user alert type if missing
        upgradeLastNotification();
        // send the current bandwidth saver status to the monitor
        configuration.sendBandwidthSaverStatusToMonitor();
        // set origins sync pending
        setOriginsSyncPending();
        // Upgrade ExternalServices table
        upgradeExternalServicesTable();
    }

    private void upgradeExternalServicesTable() {
        ExternalServices externalServices = getExternalServices();
        SQLTable externalServicesTable = (SQLTable) externalServices.getTable();
        try {
            externalServicesTable.open();
            externalServicesTable.beginTransaction();
            // The column is added inside a transaction and commits only if
            // setTransactionSuccessful is reached. A failure is only logged.
            externalServicesTable.addColumn("last_import_date", "integer");

            externalServicesTable.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error adding columns to external services", e);
        } finally {
            // Both cleanups always run, and their IOExceptions are ignored so the upgrade carries
            // on.
            try {
                externalServicesTable.endTransaction();
            } catch (IOException e) {}
            try {
                externalServicesTable.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Set all the origins as sync pending, so they will be synced at the first sync/refresh.
     */
    private void setOriginsSyncPending() {
        // This one-element list is shared by every plugin below.
        Vector<String> origins = new Vector<String>();
        origins.add("gmail");

        // One try covers all plugins, so a failure on one skips the plugins after it. Throwable is
        // caught, so nothing here stops the upgrade.
        try {
            RefreshablePluginManager manager = Controller.getInstance().getRefreshablePluginManager();

            setOriginsSyncPendingFlagForPlugin(manager.getSourcePlugin(RefreshablePluginManager.PICTURES_ID));
            setPendingOriginsForPlugin(manager.getSourcePlugin(RefreshablePluginManager.PICTURES_ID), origins);

            setOriginsSyncPendingFlagForPlugin(manager.getSourcePlugin(RefreshablePluginManager.VIDEOS_ID));
            setPendingOriginsForPlugin(manager.getSourcePlugin(RefreshablePluginManager.VIDEOS_ID), origins);

            setOriginsSyncPendingFlagForPlugin(manager.getSourcePlugin(RefreshablePluginManager.MUSIC_ID));
            setPendingOriginsForPlugin(manager.getSourcePlugin(RefreshablePluginManager.MUSIC_ID), origins);

            setOriginsSyncPendingFlagForPlugin(manager.getSourcePlugin(RefreshablePluginManager.FILES_ID));
            setPendingOriginsForPlugin(manager.getSourcePlugin(RefreshablePluginManager.FILES_ID), origins);

            setOriginsSyncPendingFlagForPlugin(manager.getFamilyPlugin());
            setPendingOriginsForPlugin(manager.getFamilyPlugin(), origins);
        } catch (Throwable t) {
            // failures here are only logged
            Log.error(TAG_LOG, "Failed to set origins sync pending", t);
        }
    }

    private void setOriginsSyncPendingFlagForPlugin(RefreshablePlugin plugin) {
        // A null plugin is skipped.
        if (plugin != null) {
            plugin.getConfig().setLastSyncStatus(159);
            plugin.getConfig().save();
        }
    }

    private void setPendingOriginsForPlugin(RefreshablePlugin plugin, Vector<String> origins) {
        if (plugin != null) {
            plugin.getConfig().setPendingOrigins(origins);
            plugin.getConfig().save();
        }
    }

    private void upgradeLastNotification() {
        // set the last notification user alert type to the default value
        int value = configuration.loadIntKey("LAST_NATIVE_NOTIFICATION_USER_ALERT_TYPE", -1);
        if (value == -1) {
            configuration.setLastNativeNotificationUserAlertType(
                    NotificationTriggerFactory.Type.EXPAND_PHONE);
        }
    }

    private void upgradeSapiVersion() {
        // retrieve the SAPI version
        String sapiVersion = configuration.loadStringKey("SAPI_VERSION", "SAPI_VERSION_UNKNOWN");
        // build the system information JSON string and save it in the configuration
        final JSONObject json = new JSONObject();
        try {
            json.put("sapiversion", sapiVersion);
            configuration.setSystemInformationJson(json.toString());
        } catch (JSONException e) {
            // if JSONException happens it means it is a Programming error, so we ignore it.
        }
    }

    /**
     * Upgrade the old profile configuration done by Configuration using the new
     * ProfileModel. Retrieve information from the old configuration and save the
     * new model to the new place.
     */
    private void upgradeProfileConfiguration() {
        // Retrieve parameters from the old Configuration storage
        Customization customization = Controller.getInstance().getCustomization();
        // The email defaults to an empty string. Name and phone number fall back to the
        // customization defaults.
        String userEmail = configuration.loadStringKey("EMAIL", "");
        String firstName = configuration.loadStringKey("FIRSTNAME", customization.getFirstName());
        String lastName = configuration.loadStringKey("LASTNAME", customization.getLastName());
        String phoneNumber = configuration.loadStringKey("PHONENUMBER", customization.getPhoneNumber());
        String userId = configuration.getUserId();

        // Save the model in the new place
        ProfileModel profileModel = configuration.getProfileModel();
        profileModel.setUseremail(userEmail);
        profileModel.setFirstname(firstName);
        profileModel.setLastname(lastName);
        profileModel.setPhoneNumber(phoneNumber);
        profileModel.setUserid(userId);
        // Save the profile model
        ProfileHelper profileHelper = new ProfileHelper(Controller.getInstance());
        profileHelper.saveProfileModel(profileModel);

        // Save empty user id in configuration since then we are going to use the id in the
        // ProfileModel
        configuration.saveStringKey("USERID", null);
        configuration.save();
    }

    private void upgradeFamilyMetadata() {
        SQLTable familyTable = Controller.getInstance().getRefreshablePluginManager().getFamilyPlugin()
                .getFamilyItemsMetadata().getMetadataTable();
        try {
            familyTable.open();
            // No transaction is used here. If the first column fails, the second is not attempted
            // and the error is only logged.
            familyTable.addColumn("exif_orientation", "text");
            familyTable.addColumn("origin", "text");
            familyTable.close();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to upgrade family metadata: " + e.getMessage());
        }
    }

    private ExternalServices getExternalServices() {
        Controller controller = Controller.getInstance();
        return controller.getExternalServices();
    }
}
