/*
 * Keeps the per-source media settings: the first-scan and label-scan flags, the last save-to
 * location and the metadata version. Each value is stored under its own key with the source id
 * appended. Loading a media source also brings old metadata up to version "10". Finishing source
 * setup can run an upgrader, and the first config migration asks for a server caps request.
 */
package com.gallavio.android.source.media;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.Log;

public class MediaSourcePluginConfig extends RefreshablePluginConfig {

    private static final String TAG_LOG = "MediaSourcePluginConfig";

    /**
     * Every key gets "-" and the source id appended, so sources never overwrite each other; for
     * example, source 3 stores its first-scan flag under "CONF_KEY_FIRST_SCAN_DONE-3".
     */
    private static final String CONF_KEY_FIRST_SCAN_DONE = "CONF_KEY_FIRST_SCAN_DONE";
    private static final String CONF_KEY_LABEL_SCAN_DONE = "CONF_KEY_LABEL_SCAN_DONE";
    private static final String CONF_KEY_LAST_SAVE_TO_LOCATION = "CONF_KEY_LAST_SAVE_TO_LOCATION";
    private static final String CONF_KEY_METADATA_VERSION = "CONF_KEY_METADATA_VERSION";

    protected boolean firstScanDone = false;
    protected boolean labelScanDone = false;
    protected String lastSaveToLocation = null;
    /**
     * "10" is the current metadata version; load compares the stored value against it and upgrades
     * anything else.
     */
    protected String metadataVersion = "10";

    public MediaSourcePluginConfig(MediaSourcePlugin mediaSource, Customization customization,
            Configuration configuration) {
        super(mediaSource, customization, configuration);
    }

    @Override
    public void save() {
        // These four keys are written before super.save() persists the rest of the config.
        int sourceId = refreshablePlugin.getId();
        configuration.saveBooleanKey(new StringBuffer().append(CONF_KEY_FIRST_SCAN_DONE).append("-").append(sourceId).toString(), firstScanDone);
        configuration.saveBooleanKey(new StringBuffer().append(CONF_KEY_LABEL_SCAN_DONE).append("-").append(sourceId).toString(), labelScanDone);
        configuration.saveStringKey(new StringBuffer().append(CONF_KEY_LAST_SAVE_TO_LOCATION).append("-").append(sourceId).toString(), lastSaveToLocation);
        configuration.saveStringKey(new StringBuffer().append(CONF_KEY_METADATA_VERSION).append("-").append(sourceId).toString(), metadataVersion);
        super.save();
    }

    @Override
    public void load(SourceConfig sourceConfig) {
        int sourceId = refreshablePlugin.getId();
        firstScanDone = configuration.loadBooleanKey(new StringBuffer().append(CONF_KEY_FIRST_SCAN_DONE).append("-").append(sourceId).toString(), false);
        labelScanDone = configuration.loadBooleanKey(new StringBuffer().append(CONF_KEY_LABEL_SCAN_DONE).append("-").append(sourceId).toString(), false);
        // The location stays null until one has been saved for this source.
        lastSaveToLocation = configuration.loadStringKey(new StringBuffer().append(CONF_KEY_LAST_SAVE_TO_LOCATION).append("-").append(sourceId).toString(), null);
        metadataVersion = configuration.loadStringKey(new StringBuffer().append(CONF_KEY_METADATA_VERSION).append("-").append(sourceId).toString(), null);
        // Cases: no stored version and no SYNC_SOURCE_CONFIG_VERSION gives "10" with no upgrade;
        // no stored version but a config version calls upgradeMetadata(null); a stored "9" calls
        // upgradeMetadata("9").
        if (refreshablePlugin.isMedia()) {
            // If no metadata version is found and the source has no config version either,
            // the source is new and gets the current metadata version. Otherwise the
            // old metadata gets upgraded below.
            if (metadataVersion == null) {
                String sourceConfigVersion = configuration.loadStringKey(new StringBuffer().append("SYNC_SOURCE_CONFIG_VERSION").append("-").append(sourceId).toString(), null);
                if (sourceConfigVersion == null) {
                    metadataVersion = "10";
                }
            }
            if (!"10".equals(metadataVersion)) {
                ((MediaSourcePlugin)refreshablePlugin).getMediaMetadata().upgradeMetadata(metadataVersion);
                metadataVersion = "10";
                // Marks the config as changed, because the version held here no longer matches the
                // stored one.
                dirty = true;
            }
        }
        // The superclass loads only after this class's fields are read and any metadata upgrade
        // has run.
        super.load(sourceConfig);
    }

    public boolean isFirstScanDone() {
        return firstScanDone;
    }

    public void setFirstScanDone(boolean firstScanDone) {
        this.firstScanDone = firstScanDone;
    }

    public boolean isLabelScanDone() {
        return labelScanDone;
    }

    @Override
    public void setLabelScanDone(boolean labelScanDone) {
        this.labelScanDone = labelScanDone;
    }

    @Override
    public void sourceSetupCompleted() {
        // If an upgrade is pending, create the metadata.
        if (nebbioloUpgradePending) {
            // The upgrade runs before super.sourceSetupCompleted(), so it finishes before the
            // superclass completes setup.
            NebbioloUpgrader upgrader = new NebbioloUpgrader((SourcePlugin)refreshablePlugin);
            upgrader.upgrade();
        }
        super.sourceSetupCompleted();
    }

    @Override
    public void migrateConfig(String oldVersion, String newVersion, SourceConfig sourceConfig) {
        super.migrateConfig(oldVersion, newVersion, sourceConfig);
        // A null old version means no earlier migration ran, and only that first migration forces
        // the caps request.
        if (oldVersion == null) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Migrating config from null to 1");
            }
            // Tell the client to send an initial caps request after migrating the source config.
            configuration.setForceServerCapsRequest(true);
        }
    }

    @Override
    public boolean needsLabelScan() {
        // A label scan stays due until setLabelScanDone(true); load defaults the flag to false, so
        // a new source needs one.
        return !isLabelScanDone();
    }

    public String getLastSaveToLocation() {
        return lastSaveToLocation;
    }

    public void setLastSaveToLocation(String lastSaveToLocation) {
        this.lastSaveToLocation = lastSaveToLocation;
    }

}
