/*
 * Reacts to two server-side upload outcomes for one item. manageItemUploadStatus acts only on
 * status 5 or 7: it moves the item's row out of the metadata table and posts an IllicitItemMessage
 * or an InfectedItemMessage on the bus. handleUploadAsyncFailed finds the refreshable plugin of
 * the item's source and counts one more permanent error for the item. Unless that handler reports
 * the limit reached, it then inserts a new automatic pending upload for the item.
 */
package com.gallavio.client.engine;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusService;

import java.util.Enumeration;

/**
 * Acts on the upload status the server gave an item: an illicit (5) or infected (7) item leaves
 * the digital life and the user is told; an item whose upload failed on the server side is queued
 * again, until it has failed too many times.
 */
public class ItemUploadStatusManager {

    private static final String TAG_LOG = ItemUploadStatusManager.class.getSimpleName();

    private static final long STATUS_ILLICIT = 5L;
    private static final long STATUS_INFECTED = 7L;

    public void manageItemUploadStatus(Long id, long status, Table metadata, Table excludedMetadata,
                                       SyncSource source) {
        // Any other status, including a successful one, leaves the item untouched.
        if (status != STATUS_ILLICIT && status != STATUS_INFECTED) {
            return;
        }
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, metadata);
        if (item == null) {
            return;
        }
        // The name is read before the row is removed from the metadata table, because the message
        // sent afterwards needs it.
        String name = MediaMetadataUtils.getFilename(item);
        Log.info(TAG_LOG, "Item " + id + " rejected by the server with status " + status);
        // The status is kept in the excluded table, so the item is not uploaded again.
        MediaMetadataUtils.removeFromDigitalLife(item, metadata, excludedMetadata);
        if (status == STATUS_ILLICIT) {
            BusService.sendMessage(new IllicitItemMessage(name, source));
        } else {
            BusService.sendMessage(new InfectedItemMessage(name, source));
        }
    }

    public void handleUploadAsyncFailed(Long id, Table metadata, Table excludedMetadata, SyncSource source,
                                        PendingUploadRepository pendingUploadRepository,
                                        RefreshablePluginManager refreshablePluginManager) {
        // Without a plugin there is neither an error counter nor a plugin id for the new pending
        // upload, so nothing is done.
        RefreshablePlugin plugin = findPlugin(source, refreshablePluginManager);
        if (plugin == null) {
            Log.error(TAG_LOG, "No plugin for the source of item " + id);
            return;
        }
        // True means the item has now failed too many times, so it is not queued again.
        if (new UploadPermanentErrorHandler(id, plugin).increaseUploadPermanentErrors()) {
            return;
        }
        Tuple item = MediaMetadataUtils.retrieveItemTuple(id, metadata);
        // An item already gone from the metadata table has its error counted but is not uploaded
        // again.
        if (item != null) {
            Log.info(TAG_LOG, "Upload of item " + id + " failed on the server, uploading it again");
            pendingUploadRepository.insert(PendingUploadFactory.createAutoUpload(item, plugin.getId()));
        }
    }

    private RefreshablePlugin findPlugin(SyncSource source, RefreshablePluginManager refreshablePluginManager) {
        Enumeration<RefreshablePlugin> plugins = refreshablePluginManager.getRefreshablePlugins();
        while (plugins.hasMoreElements()) {
            RefreshablePlugin plugin = plugins.nextElement();
            // Sources are compared by identity, so the caller must pass the same SyncSource
            // instance that the plugin holds.
            if (plugin.getSyncSource() == source) {
                return plugin;
            }
        }
        return null;
    }
}
