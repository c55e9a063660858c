/*
 * Runs the Transcoding upgrade when its configuration flag is set, but not while the Barbera
 * upgrade is still pending. In that case it returns false and leaves the flag for a later call.
 * The upgrade collects the guids of remote video rows in the gallery metadata table on the calling
 * thread. It then starts a new thread that asks a TranscodingStatusFetcher, built with a
 * SapiSyncHandler, for their transcoding statuses against the gallery source plugin. The flag is
 * cleared as soon as that thread starts, without waiting for the fetch to finish.
 */
package com.gallavio.client.upgrade;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.TranscodingStatusFetcher;
import com.gallavio.client.source.metadata.GalleryMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

public class TranscodingUpgrader {
    
    private static final String TAG_LOG = "TranscodingUpgrader";
    
    public boolean upgradeIfNeeded() {
        // The Barbera check comes first, so the transcoding flag is neither read nor cleared while
        // Barbera is pending.
        if (getConfiguration().isBarberaUpgradePending()) {
            return false;
        }

        if (getConfiguration().isTranscodingUpgradePending()) {
            Log.info(TAG_LOG, "Performing Transcoding upgrade");

            upgrade();
            
            Log.info(TAG_LOG, "Transcoding upgrade completed");

            getConfiguration().setTranscodingUpgradePending(false);
            // True means the fetch thread was started, not that statuses were fetched.
            return true;
        }

        return false;
    }
    
    protected void upgrade() {
        checkForTranscodingStatuses();
    }

    private void checkForTranscodingStatuses() {
        // Video ids are read synchronously here, before the thread starts; getVidIds returns null
        // when reading fails, and that value is passed as is.
        final TranscodingStatusFetcher fetcher = new TranscodingStatusFetcher(getVidIds(), new SapiSyncHandler(Controller.getInstance().getConfiguration()));
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Only SapiException is caught; any other exception ends the background thread.
                try {
                    // The gallery plugin and the network status are looked up when the thread
                    // runs, not when the upgrade started.
                    fetcher.getTranscodingStatuses(
                            Controller.getInstance().getRefreshablePluginManager()
                                    .getSourcePlugin(RefreshablePluginManager.GALLERY_ID),
                            PlatformFactory.createNetworkStatus());
                } catch (SapiException ex) {
                    Log.error(TAG_LOG, "Failed to fetch video status", ex);
                }
            }
        }).start();
    }

    private Vector<String> getVidIds() {
        Vector<String> vids = new Vector<String>();
        Table metaDataTable = new GalleryMetadata().getMetadataTable();
        QueryResult result = null;
        try {
            metaDataTable.open();
            result = metaDataTable.query();
            while (result.hasMoreElements()) {
                Tuple t = result.nextElement();
                // A row is kept only when MediaMetadataUtils reports it as remote and its
                // media_type is exactly "video"; its guid is collected.
                if(MediaMetadataUtils.isRemoteItem(t) && t.getStringField(t.getColIndexOrThrow("media_type")).equals("video")) {
                    vids.add(t.getStringField(t.getColIndexOrThrow("guid")));
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to get video ids", ex);
            // Any exception discards the ids gathered so far and yields null; the finally block
            // still closes the result and the table.
            return null;
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                }
            }
            try {
                metaDataTable.close();
            } catch (Exception e) {
            }
        }
        return vids;
    }
    
    private Configuration getConfiguration() {
        // The configuration is fetched from the Controller singleton on every call rather than
        // stored.
        return Controller.getInstance().getConfiguration();
    }
    
}
