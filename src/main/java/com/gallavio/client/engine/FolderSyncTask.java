/*
 * Runs one synchronization of the folders source and reduces the outcome to a status code plus a
 * stored error code. sync first asks ServerCaps whether folder sync is supported, logging the
 * server API version taken from the stored system information; if the version is unknown it still
 * goes ahead. It then creates a SapiSyncManager and runs it. If the download anchor moved off 0
 * during this call and the folders table has rows, it resets parent_folder_id in each media
 * source's metadata table. Exceptions are mapped to ERROR_CODE_* values, read afterwards through
 * getLastErrorCode, and cancel forwards to the most recently created manager.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.configuration.SystemInformationModel;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.sapisync.SapiSyncManager;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class FolderSyncTask {

    /**
     * No error during synchronization
     */
    public static final int ERROR_CODE_NONE = -1;

    /**
     * Generic error during sync
     */
    public static final int ERROR_CODE_GENERIC = 1000;

    /**
     * Network error
     */
    public static final int ERROR_CODE_NETWORK = 1001;

    /**
     * Payment required
     */
    public static final int ERROR_CODE_PAYMENT_REQUIRED = 1002;

    /**
     * Use notification about unsupported folder sync
     */
    public static final int ERROR_CODE_NOT_SUPPORTED = 1003;

    /**
     * Folder sync cancelled
     */
    public static final int ERROR_CODE_CANCELLED = 1004;

    /**
     * Use notification about FORBIDDEN error
     */
    public static final int ERROR_CODE_FORBIDDEN = 1005;

    /**
     * Folder sync succeed.
     */
    public static final int STATUS_CODE_SUCCESS = 0;

    /**
     * Folder sync failed.
     */
    public static final int STATUS_CODE_FAILURE = -1;

    private static final String TAG_LOG = "FolderSyncTask";

    private final FoldersPlugin foldersPlugin;
    private final Controller controller;
    /**
     * Kept after sync returns, so cancel always reaches the manager created by the latest sync
     * call.
     */
    private SapiSyncManager syncManager;
    /**
     * Holds an ERROR_CODE_* value. ERROR_CODE_NONE and STATUS_CODE_FAILURE are both -1, so the
     * status returned by sync and this code must not be compared with each other.
     */
    private int lastErrorCode = ERROR_CODE_NONE;

    public FolderSyncTask(FoldersPlugin foldersPlugin, Controller controller) {
        this.foldersPlugin = foldersPlugin;
        this.controller = controller;
    }

    public void cancel() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "cancel");
        }
        // Null until sync has created a manager, so a cancel before the first sync does nothing.
        if(syncManager != null) {
            syncManager.cancel();
        }
    }

    public int sync() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "sync");
        }
        // Reset at the start of every sync, so the code describes only the latest run.
        lastErrorCode = ERROR_CODE_NONE;

        try {
            ServerCaps serverCaps = ServerCaps.from(controller.getConfiguration());
            // This return happens before the try/finally below, so the folders plugin config is
            // not saved on the unsupported path.
            if (!serverCaps.isSupported(ServerCaps.Feature.FOLDER_SYNC)) {
                // Get current API version for logging purposes
                String apiVersionToLog = "SAPI_VERSION_UNKNOWN";
                // The JSON parse only feeds the log line. A parse failure keeps the placeholder
                // text and does not change the result.
                try {
                    final SystemInformationModel systemInfoModel = SystemInformationModel.fromJSON(
                            new JSONObject(controller.getConfiguration().getSystemInformationJson()));
                    apiVersionToLog = systemInfoModel.getSapiVersion();
                } catch (JSONException ignore) {
                }
                Log.info(TAG_LOG, "API version "+ apiVersionToLog +" does not support folder sync, returning not supported error code");
                lastErrorCode = ERROR_CODE_NOT_SUPPORTED;
                return STATUS_CODE_FAILURE;
            } else if(Log.isLoggable(Log.DEBUG)) {
                // Get current API version for logging purposes
                String apiVersionToLog = "SAPI_VERSION_UNKNOWN";
                // Same version lookup, done only when debug logging is on, so normal runs skip the
                // JSON parse.
                try {
                    final SystemInformationModel systemInfoModel = SystemInformationModel.fromJSON(
                            new JSONObject(controller.getConfiguration().getSystemInformationJson()));
                    apiVersionToLog = systemInfoModel.getSapiVersion();
                } catch (JSONException ignore) {
                }
                Log.debug(TAG_LOG, "API version "+ apiVersionToLog +" supports folder sync, proceeding");
            }
        } catch (UnknownSapiVersionException e) {
            // This means the configuration doesn't know the server API version.
            Log.debug(TAG_LOG, "configuration does not know the server API version, trying anyway to proceed with folder sync");
        }

        try {
            SyncSource syncSource = foldersPlugin.getSyncSource();
            SapiSyncAnchor syncAnchor = (SapiSyncAnchor) syncSource.getConfig().getSyncAnchor();
            // The anchor is read before syncing because the sync advances it. A value of 0 before
            // the sync and a positive value after it mark the first completed download, the only
            // case that triggers the parent id reset.
            boolean isFirstSync = syncAnchor.getDownloadAnchor() == 0;

            syncManager = createSapiSyncManager();
            syncManager.sync(syncSource, syncSource.getSyncMode(), false);

            if (isFirstSync && syncAnchor.getDownloadAnchor() > 0) {
                // We must ensure the parent_folder_id field is consistent.
                initParentIdsAfterFirstSync();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Exception caught during folders synchronization", e);
            lastErrorCode = ERROR_CODE_GENERIC;
            // Mapping by exception code: 5 gives ERROR_CODE_CANCELLED, 6 ERROR_CODE_NOT_SUPPORTED,
            // 402 ERROR_CODE_PAYMENT_REQUIRED, 406 ERROR_CODE_NETWORK and 403
            // ERROR_CODE_FORBIDDEN. Any other code keeps ERROR_CODE_GENERIC. Each path returns
            // STATUS_CODE_FAILURE.
            if (e instanceof SyncException) {
                SyncException exception = (SyncException)e;
                if (exception.getCode() == 5) {
                    lastErrorCode = ERROR_CODE_CANCELLED;
                    return STATUS_CODE_FAILURE;
                }
                if (exception.getCode() == 6) {
                    lastErrorCode = ERROR_CODE_NOT_SUPPORTED;
                    return STATUS_CODE_FAILURE;
                } else if (exception.getCode() == 402) {
                    lastErrorCode = ERROR_CODE_PAYMENT_REQUIRED;
                    return STATUS_CODE_FAILURE;
                } else if(exception.getCode() == 406) {
                    lastErrorCode = ERROR_CODE_NETWORK;
                    return STATUS_CODE_FAILURE;
                } else if (exception.getCode() == 403) {
                    lastErrorCode = ERROR_CODE_FORBIDDEN;
                }
            } else if (e instanceof IOException) {
                // An IOException that is not a SyncException counts as a network error, which lets
                // callers treat it differently from ERROR_CODE_GENERIC.
                lastErrorCode = ERROR_CODE_NETWORK;
            }
            return STATUS_CODE_FAILURE;
        } finally {
            // Runs after success and after every exception path, including the returns inside the
            // catch, so the plugin config is saved whether the sync succeeded or failed.
            foldersPlugin.saveFoldersPluginConfig();
        }

        return STATUS_CODE_SUCCESS;
    }


    public int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * A protected factory, so the manager can be replaced by overriding. A new manager is built
     * from the current configuration's sync and device configs on each sync call.
     */
    protected SapiSyncManager createSapiSyncManager() {
        Configuration configuration = controller.getConfiguration();
        return new SapiSyncManager(configuration.getSyncConfig(), configuration.getDeviceConfig(),
                                   configuration);
    }

    /**
     * Update the parent_folder_id field in the metadata tables after the folders are received
     * in a first sync.
     */
    private void initParentIdsAfterFirstSync() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initParentIdsAfterFirstSync");
        }
        QueryResult qr = null;
        Table foldersTable = foldersPlugin.getFoldersTable();
        try {
            foldersTable.open();
            // Check if there are any records. If not, it means no folders were indeed
            // received.
            QueryFilter filter = foldersTable.createQueryFilter();
            // Only _id is projected because the query just tests whether any folder row exists.
            filter.setProjection(new String[] {"_id"});
            qr = foldersTable.query(filter);

            if (qr.hasMoreElements()) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Some folders have been received in the first " +
                            "sync, resetting parent ids for all media sources");
                }
                // Some folders indeed exist. Go through all the media sources and
                // reset the parent_folder_id fields.
                Enumeration sources = controller.getRefreshablePluginManager().getRegisteredSources();
                while(sources.hasMoreElements()) {
                    SourcePlugin s = (SourcePlugin)sources.nextElement();
                    // Only media sources that have a metadata table are reset; other registered
                    // sources are left alone.
                    if(s.isMedia() && s.getMetadataTable() != null) {
                        resetParentIdsInMetadataTable(s.getMetadataTable());
                    }
                }
            }
        } catch (Exception e) {
            // Failures here are logged and swallowed, so sync still returns STATUS_CODE_SUCCESS
            // when the reset fails.
            Log.error(TAG_LOG, "Failed to init parent ids", e);
        } finally {
            if(qr != null) {
                qr.close();
            }
            try {
                // Close errors are ignored so they cannot replace the outcome of the work above.
                foldersTable.close();
            } catch (Exception e) { }
        }
    }

    /**
     * Reset the parent id in a single metadata table.
     */
    private void resetParentIdsInMetadataTable(Table metadataTable) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetParentIdsInMetadataTable: " + metadataTable.getName());
        }
        QueryResult qr = null;
        try {
            metadataTable.open();
            // Every row of the table is rewritten, with no filter on folder or item.
            qr = metadataTable.query();
            int parentFolderColId = metadataTable.getColIndexOrThrow("parent_folder_id");
            Vector<Table.BulkOperation> bulkOps = new Vector<Table.BulkOperation>();
            while(qr.hasMoreElements()) {
                // A fresh row carrying the existing key, with only parent_folder_id set, is queued
                // as an UPDATE.
                Tuple t = metadataTable.createNewRow(qr.nextElement().getKey());
                t.setField(parentFolderColId, -2L);
                // 1 is the update bulk operation
                bulkOps.addElement(metadataTable.new BulkOperation(Table.BulkOperation.UPDATE, t));
            }
            // Skips the bulk call when the table had no rows.
            if(bulkOps.size() > 0) {
                metadataTable.bulkOperations(bulkOps);
            }
        } catch (Exception e) {
            // Updates are only collected in the loop and applied in one bulkOperations call
            // afterwards, so a failure while reading rows leaves the table unchanged.
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Cannot reset parent ids for table " + metadataTable.getName(), e);
            }
        } finally {
            if(qr != null) {
                qr.close();
            }
            try {
                metadataTable.close();
            } catch (Exception e) { }
        }
    }
}
