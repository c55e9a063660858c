/*
 * Holds the persistent state of one RefreshablePlugin in the shared Configuration: the enabled
 * flag, last sync status, server last sync end time, pending origins, an upgrade flag and the
 * serialized sync source config. load reads them and migrates a sync config whose stored version
 * differs from SOURCE_CONFIG_VERSION. Setters only mark the object dirty. Nothing reaches storage
 * until save or saveSourceSyncConfig, and both end by committing the configuration. maxItemSize
 * lives in memory only.
 */
package com.gallavio.client.refreshable;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.sync.SourceConfig;
import com.gallavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.Vector;

/**
 * The settings of one plugin (enabled, last sync status, server sync time, pending origins) and
 * its sync source config, kept in the configuration under keys suffixed with the plugin id.
 */
public class RefreshablePluginConfig {

    private static final String TAG_LOG = "RefreshablePluginConfig";

    private static final String CONF_KEY_ENABLED = "SOURCE_ENABLED";
    private static final String CONF_KEY_LAST_SYNC_STATUS = "LAST_SYNC_STATUS";
    private static final String CONF_KEY_SERVER_LAST_SYNC_END_TIME = "SERVER_LAST_SYNC_END_TIME";
    private static final String CONF_KEY_PENDING_ORIGINS = "PENDING_ORIGINS";
    private static final String CONF_KEY_NEBBIOLO_UPGRADE_PENDING = "NEBBIOLO_UPGRADE_PENDING";
    private static final String CONF_KEY_SOURCE_CONFIG_VERSION = "SYNC_SOURCE_CONFIG_VERSION";
    private static final String CONF_KEY_SOURCE_CONFIG = "SOURCE_CONFIG";

    public static final String SOURCE_CONFIG_VERSION = "1";

    /** Status of a plugin that never synced */
    public static final int STATUS_NEVER_SYNCED = 128;

    protected RefreshablePlugin refreshablePlugin;
    protected Customization customization;
    protected Configuration configuration;

    protected boolean dirty = false;
    protected boolean nebbioloUpgradePending = false;

    protected boolean enabled;
    protected int lastSyncStatus = STATUS_NEVER_SYNCED;
    protected long serverLastSyncEndTime = -1L;
    protected Vector<String> pendingOrigins = new Vector<String>();
    protected long maxItemSize = -1;
    protected SourceConfig sourceConfig;

    public RefreshablePluginConfig(RefreshablePlugin refreshablePlugin, Customization customization,
                                   Configuration configuration) {
        this.refreshablePlugin = refreshablePlugin;
        this.customization = customization;
        this.configuration = configuration;
    }

    /**
     * For plugin id 3, CONF_KEY_ENABLED gives "SOURCE_ENABLED-3". The sync config blob is keyed
     * differently, with no dash: "SOURCE_CONFIG3".
     */
    private String key(String name) {
        return name + "-" + refreshablePlugin.getId();
    }

    /**
     * Reads the plugin settings and the stored sync source config into sourceConfig. A stored
     * config of an older version goes through migrateConfig.
     */
    public void load(SourceConfig sourceConfig) {
        this.sourceConfig = sourceConfig;
        int id = refreshablePlugin.getId();
        // The customization decides the default only while no value has been saved; after the
        // first save, the stored flag wins.
        enabled = configuration.loadBooleanKey(key(CONF_KEY_ENABLED), customization.isSourceActive(id));
        lastSyncStatus = configuration.loadIntKey(key(CONF_KEY_LAST_SYNC_STATUS), STATUS_NEVER_SYNCED);
        serverLastSyncEndTime = configuration.loadLongKey(key(CONF_KEY_SERVER_LAST_SYNC_END_TIME), -1L);
        nebbioloUpgradePending = configuration.loadBooleanKey(key(CONF_KEY_NEBBIOLO_UPGRADE_PENDING), false);
        // Reset before parsing so that a second load does not append to origins read earlier. An
        // absent or empty string gives an empty list, and an origin holding a comma would come
        // back as two.
        pendingOrigins = new Vector<String>();
        String origins = configuration.loadStringKey(key(CONF_KEY_PENDING_ORIGINS), null);
        if (origins != null && origins.length() > 0) {
            for (String origin : origins.split(",")) {
                pendingOrigins.add(origin);
            }
        }

        if (sourceConfig != null) {
            // Uses the same dash-less key as saveSourceSyncConfig. If deserializing fails, the
            // error is only logged and load goes on with whatever sourceConfig then holds.
            byte[] stored = configuration.loadByteArrayKey(CONF_KEY_SOURCE_CONFIG + id, null);
            if (stored != null) {
                try {
                    sourceConfig.deserialize(new DataInputStream(new ByteArrayInputStream(stored)));
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot read the sync source config of " + refreshablePlugin.getTag(), e);
                }
            }
            String version = configuration.loadStringKey(key(CONF_KEY_SOURCE_CONFIG_VERSION), null);
            // A missing version (null) also counts as old. So the first load of a plugin calls
            // migrateConfig with null, marks the config dirty and then saves everything.
            if (!SOURCE_CONFIG_VERSION.equals(version)) {
                migrateConfig(version, SOURCE_CONFIG_VERSION, sourceConfig);
                dirty = true;
            }
        }
        // dirty is not cleared by load. A setter called before load leaves it true, and save then
        // writes the values load has just read, not the ones set earlier.
        if (dirty) {
            save();
        }
    }

    /**
     * Brings a stored config of oldVersion (null when none was stored) to newVersion.
     */
    public void migrateConfig(String oldVersion, String newVersion, SourceConfig sourceConfig) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Migrating config of " + refreshablePlugin.getTag() + " from " + oldVersion
                    + " to " + newVersion);
        }
        // Only records the new version. The config content stays as deserialized.
        configuration.saveStringKey(key(CONF_KEY_SOURCE_CONFIG_VERSION), newVersion);
    }

    /**
     * Writes the plugin settings and the sync source config, and commits them.
     */
    public void save() {
        configuration.saveBooleanKey(key(CONF_KEY_ENABLED), enabled);
        configuration.saveIntKey(key(CONF_KEY_LAST_SYNC_STATUS), lastSyncStatus);
        configuration.saveLongKey(key(CONF_KEY_SERVER_LAST_SYNC_END_TIME), serverLastSyncEndTime);
        configuration.saveBooleanKey(key(CONF_KEY_NEBBIOLO_UPGRADE_PENDING), nebbioloUpgradePending);
        // Joins origins with commas, so [a, b] is saved as "a,b", which load splits back. An empty
        // list is saved as "" and read back as no origins.
        StringBuilder origins = new StringBuilder();
        for (String origin : pendingOrigins) {
            if (origins.length() > 0) {
                origins.append(',');
            }
            origins.append(origin);
        }
        configuration.saveStringKey(key(CONF_KEY_PENDING_ORIGINS), origins.toString());
        // This call also commits the configuration, so the keys above reach storage even when
        // serializing the sync config fails. That failure is only logged, and dirty is cleared
        // anyway.
        saveSourceSyncConfig();
        dirty = false;
    }

    /**
     * Writes the sync source config (anchors included) and commits the configuration.
     */
    public void saveSourceSyncConfig() {
        if (sourceConfig != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                sourceConfig.serialize(out);
                out.flush();
                configuration.saveByteArrayKey(CONF_KEY_SOURCE_CONFIG + refreshablePlugin.getId(), bytes.toByteArray());
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot save the sync source config of " + refreshablePlugin.getTag(), e);
            }
        }
        commit();
    }

    public void commit() {
        configuration.save();
    }

    /**
     * Called once the plugin and its sync source are set up.
     */
    public void sourceSetupCompleted() {
        // Clears a flag that only load sets, from storage. Once setup has completed, the stored
        // flag goes from true to false and stays so.
        if (nebbioloUpgradePending) {
            nebbioloUpgradePending = false;
            save();
        }
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        dirty = true;
    }

    public int getLastSyncStatus() {
        return lastSyncStatus;
    }

    public void setLastSyncStatus(int lastSyncStatus) {
        this.lastSyncStatus = lastSyncStatus;
        dirty = true;
    }

    public long getServerLastSyncEndTime() {
        return serverLastSyncEndTime;
    }

    public void setServerLastSyncEndTime(long serverLastSyncEndTime) {
        this.serverLastSyncEndTime = serverLastSyncEndTime;
        dirty = true;
    }

    public Vector<String> getPendingOrigins() {
        return pendingOrigins;
    }

    /**
     * Copies the given list, so later changes to it are not seen here. getPendingOrigins, by
     * contrast, returns the live Vector, and changing it does not mark the config dirty.
     */
    public void setPendingOrigins(List<String> origins) {
        this.pendingOrigins = new Vector<String>(origins);
        dirty = true;
    }

    public long getMaxItemSize() {
        return maxItemSize;
    }

    /**
     * Neither saved nor marking dirty: the value lasts only as long as this object, starting at
     * -1.
     */
    public void setMaxItemSize(long maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    /**
     * This class keeps no label scan state: the flag is dropped, and needsLabelScan always answers
     * false.
     */
    public void setLabelScanDone(boolean labelScanDone) {
    }

    public boolean needsLabelScan() {
        return false;
    }
}
