/*
 * Synchronizes one refreshable plugin. run creates a SyncThread helper and calls its sync on the
 * calling thread. The helper picks a sync manager, decides the sync mode and whether to ask for
 * server capabilities, and runs the sync. It then stores the server's last sync end time in the
 * plugin config. Failures inside the sync step are kept in syncException, which isCancelled and
 * isFailed read later. syncEnded always saves the configuration and clears the cancel flag and the
 * helper. cancel may be called from another thread during a sync; it forwards to the current
 * manager and sets the flag, which is checked at the start of run and before the manager sync.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.concurrent.ResumableTask;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sapisync.SapiSyncManager;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncSource;
import com.gallavio.syncml.protocol.DevInf;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.syncml.spds.SyncMLAnchor;
import com.gallavio.syncml.spds.SyncManager;
import com.gallavio.util.Log;

public class SyncTask extends BasicTask implements CancellableTask, ResumableTask {

    private static final String TAG_LOG = SyncTask.class.getSimpleName();
    
    /**
     * Direction values passed to plugin.prepareRefresh when reset mode is enabled.
     */
    public static final int REFRESH_FROM_SERVER = 0;
    public static final int REFRESH_TO_SERVER = 1;

    // Tracks whether the sync was cancelled
    private boolean isCancelled = false;

    // The plugin to refresh
    private RefreshablePlugin refreshablePlugin = null;

    // Reset mode enabled ?
    private boolean reset;
    // In which direction
    private int resetDirection;

    // A sync exception associated with the refresh process
    private SyncException syncException = null;

    /**
     * Set only while run is in progress; syncEnded clears it, so a cancel between runs finds null.
     */
    private SyncThread syncThread;
    
    /**
     * The configuration supplies the sync and device configs read at each sync and is saved when
     * each sync ends; the customization decides WBXML use.
     */
    protected final Customization customization;
    protected final Configuration configuration;
    
    public SyncTask(Customization customization, Configuration configuration) {
        this.customization = customization;
        this.configuration = configuration;
        isCancelled = false;
    }

    public SyncSource getSyncSource() {
        return refreshablePlugin != null ? refreshablePlugin.getSyncSource() : null;
    }

    public void cancel() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Cancelling sync");
        }
        // Reads the field once into a local so that a concurrent syncEnded setting it to null
        // between the check and the call cannot cause a NullPointerException.
        SyncThread thread = syncThread;
        if (thread != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Cancelling sync on sync thread");
            }
            thread.cancelSync();
        }
        // Set even when no sync is running, so a later run returns at once; syncEnded clears it at
        // the end of a sync.
        isCancelled = true;
    }

    public void setRefreshablePlugin(RefreshablePlugin plugin) {
        refreshablePlugin = plugin;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    /**
     * With reset true, the mode comes from plugin.prepareRefresh(direction) instead of the source
     * config. The direction is REFRESH_FROM_SERVER or REFRESH_TO_SERVER.
     */
    public void setResetMode(boolean reset, int direction) {
        this.reset = reset;
        this.resetDirection = direction;
    }

    public void run() {
        if (isCancelled()) {
            Log.error(TAG_LOG, "Sync has been cancelled");
            return;
        }
        // A new helper is made for each run, so no manager from an earlier run is reused.
        syncThread = new SyncThread(refreshablePlugin);
        syncThread.sync();
    }

    public boolean isCancelled() {
        // Besides the flag, a stored SyncException with code 5 or 418 also counts as cancelled, so
        // this can stay true after syncEnded resets the flag.
        boolean isCancelled = (syncException != null) && (syncException.getCode() == 5
                || syncException.getCode() == 418);
        return isCancelled || this.isCancelled;
    }

    /**
     * Any stored SyncException counts as failure, including one that isCancelled also reports.
     */
    public boolean isFailed() {
        return (syncException != null);
    }

    /**
     * Suspending is a cancel that always reports success; resume clears the flag and starts a new
     * run from the beginning.
     */
    public boolean suspend() {
        cancel();
        return true;
    }

    public void resume() {
        isCancelled = false;
        run();
    }

    public String toString() {
        return getId();
    }

    public String getId() {
        return "SyncTask [" + refreshablePlugin + "]";
    }

    private class SyncThread {
        private final RefreshablePlugin plugin;
        private SyncConfig syncConfig;
        private DeviceConfig deviceConfig;
        private SyncManagerI manager;

        public SyncThread(RefreshablePlugin plugin) {
            this.plugin = plugin;
        }

        public void cancelSync() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cancelling sync");
            }
            if (manager != null) {
                manager.cancel();
            }
        }

        /**
         * Configs are read fresh at every sync so changes made between runs take effect. Anything
         * thrown by synchronize, such as an error while creating the manager before its inner try,
         * is only logged here without setting syncException. syncEnded runs in every case.
         */
        public synchronized void sync() {

            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "SyncThread.run " + plugin.getTag());
            }
            syncConfig = configuration.getSyncConfig();
            deviceConfig = configuration.getDeviceConfig();
            try {
                synchronize();
            } catch (Throwable e) {
                Log.error(TAG_LOG, "Exception caught during synchronization", e);
            } finally {
                syncEnded();
            }
        }

        private void synchronize() throws SyncException {

            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "synchronize");
            }

            // This early return still reaches syncEnded through the caller's finally.
            if (isCancelled) {
                return;
            }
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Firing sync for source " + plugin.getTag());
            }

            // Create the sync manager
            manager = createManager(plugin, syncConfig, deviceConfig);

            SyncSource syncSource;

            syncSource = plugin.getSyncSource();

            try {
                // Do the sync if we were not cancelled
                if (!isCancelled) {
                    // 159 marks a pending origins sync
                    boolean originsSyncPending = plugin.getConfig().getLastSyncStatus() == 159;

                    // Set the pending origins for the pending origins sync
                    syncSource.setPendingOrigins(originsSyncPending ? plugin.getConfig().getPendingOrigins() : null);

                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "originsSyncPending=" + originsSyncPending);
                    }


                    // Server capabilities are requested when a credentials check is pending, when
                    // a request is forced, or when no server device info is stored yet.
                    boolean askForServerCaps = configuration.isCredentialsCheckPending()
                            || configuration.getForceServerCapsRequest()
                            || configuration.getServerDevInf() == null;

                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Asking for server caps: " + askForServerCaps);
                    }

                    int syncMode = reset ? plugin.prepareRefresh(resetDirection) : syncSource.getConfig().getSyncMode();

                    // For non-media plugins the anchor is cast to SyncMLAnchor. A last anchor of 0
                    // replaces any chosen mode, reset included, with 201, the mode logged as a
                    // full sync.
                    if (!plugin.isMedia() && ((SyncMLAnchor) syncSource.getConfig().getSyncAnchor()).getLast() == 0) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Forcing a full sync because the anchor is zero");
                        }
                        syncMode = 201;
                    }

                    manager.sync(syncSource, syncMode, askForServerCaps);
                }

                // At the end of each sync we save the server last sync end timestamp in the
                // plugin config
                long serverLastSyncEndTime = plugin.isMedia()
                        ? ((SapiSyncAnchor) plugin.getSyncSource().getConfig().getSyncAnchor()).getDownloadAnchor()
                        : getPIMSourceServerLastSyncEndTimestamp(plugin);
                // Runs even when the sync was skipped by cancellation. Media plugins use the
                // download anchor of their SapiSyncAnchor. PIM plugins ask the server and store -1
                // when no match is found.
                plugin.getConfig().setServerLastSyncEndTime(serverLastSyncEndTime);
                plugin.getConfig().save();

            } catch (Exception e) {
                // Any other exception is wrapped with code 400 so that isFailed reports it.
                if (e instanceof SyncException) {
                    syncException = (SyncException) e;
                } else {
                    syncException = new SyncException(400, e.toString());
                }
            }
        }
    }

    /**
     * Also runs after a cancelled or failed sync. The client nonce from the sync config is copied
     * into the configuration before saving, so it is persisted with it.
     */
    protected void syncEnded() {
        if (configuration != null) {
            // Persist the client nonce and the configuration
            if (configuration.getSyncConfig() != null) {
                configuration.setClientNonce(configuration.getSyncConfig().clientNonce);
            }
            configuration.save();
        }
        // reset the isCancelled flag. 
        isCancelled = false;
        syncThread = null;
    }

    /**
     * Override in client dependent way for the types of managers that are used.
     */
    protected SyncManagerI createManager(RefreshablePlugin plugin, SyncConfig syncConfig, DeviceConfig deviceConfig) {
        SyncManagerI manager = null;
        // Media plugins get the SAPI manager. Other plugins first have their configs adapted using
        // the server device info, then get the SyncML manager. Subclasses may override this to use
        // other managers.
        if (plugin.isMedia()) {
            // For media the sync config is enough
            manager = new SapiSyncManager(syncConfig, deviceConfig, configuration);
        } else {
            // Beautify the sync config
            adaptSyncConfig(syncConfig, deviceConfig, configuration.getServerDevInf());
            manager = new SyncManager(syncConfig, deviceConfig);
        }
        return manager;
    }

    /**
     * Retrieves from PIM server the end time of the last sync
     * @return end time of the last sync, or -1 if not found
     */
    protected long getPIMSourceServerLastSyncEndTimestamp(RefreshablePlugin plugin) {
        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        final String ACTION = "get-last-sync";
        final String DATA = "data";
        final String LAST_SYNCHRONIZATIONS = "lastsynchronizations";
        final String DEVICE_ID = "deviceid";
        final String SYNCSOURCE = "syncsource";
        final String ENDSYNC = "endsync";

        try {
            JSONObject result = sapiHandler.query("profile", ACTION, null, null, null, "GET");

            // Walks "lastsynchronizations" and returns "endsync" of the first entry whose
            // "deviceid" equals this device's id and whose "syncsource" equals the plugin's remote
            // URI; entries for other devices or sources are skipped.
            if (result.has(DATA)) {
                JSONObject data = result.getJSONObject(DATA);
                if (data.has(LAST_SYNCHRONIZATIONS)) {
                    JSONArray lastSyncHistoryJSONArray = data.getJSONArray(LAST_SYNCHRONIZATIONS);

                    for (int i = 0; i < lastSyncHistoryJSONArray.length(); i++) {
                        JSONObject lastSync = lastSyncHistoryJSONArray.getJSONObject(i);
                        String deviceId = lastSync.getString(DEVICE_ID);
                        if (configuration.getDeviceConfig().getDevID().equals(deviceId)) {
                            String syncSource = lastSync.getString(SYNCSOURCE);
                            if (plugin.getSyncSource().getConfig().getRemoteUri().equals(syncSource)) {
                                long endTime = lastSync.getLong(ENDSYNC);
                                if (Log.isLoggable(Log.DEBUG)) {
                                    Log.debug(TAG_LOG, "Found PIM source last sync end time " + endTime);
                                }
                                return endTime;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure is logged and gives -1, including missing keys or a null result, which
            // makes result.has throw.
            Log.error(TAG_LOG, "Cannot get PIM source last sync timestamp", e);
        }
        return -1;
    }

    /**
     * Fine tune the sync config for this client.
     * Base implementation sets the WBXML usage from the customization.
     */
    protected void adaptSyncConfig(SyncConfig config, DeviceConfig deviceConfig, DevInf serverDevInf) {
        // Check if we have WBXML encoding support
        if (customization.getUseWbxml())  {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "WBXML usage is forced by Customization");
            }
            // Only the device config changes: WBXML is set on or off from the customization at
            // every call, so no earlier value carries over.
            deviceConfig.setWBXML(true);
        } else {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "WBXML disabled");
            }
            deviceConfig.setWBXML(false);
        }
    }


}
