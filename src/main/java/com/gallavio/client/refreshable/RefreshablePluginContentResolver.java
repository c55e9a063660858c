/*
 * Reconciles stored media metadata rows with the file system and the media provider for one
 * refreshable plugin. updateLocalDeletes queries the plugin's metadata table and passes each row
 * to updateRemoteStatus. That method leaves a row alone while its file exists, repoints it when
 * the provider reports a different path, and otherwise restores it to remote or removes it.
 * Provider lookups go through a MediaTypeContentResolver built for the row's media_type from the
 * controller and context held since construction.
 */
package com.gallavio.client.refreshable;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypeContentResolver;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;

/**
 * {@link ContentResolver} shared among all the {@link RefreshablePlugin}s
 */
public class RefreshablePluginContentResolver implements ContentResolver {
    private static final String TAG_LOG = RefreshablePluginContentResolver.class.getSimpleName();

    private RefreshablePlugin refreshablePlugin;
    private Controller controller;
    /**
     * Kept as an opaque Object and handed unchanged to every media type plugin that creates a
     * resolver.
     */
    private Object context;

    public RefreshablePluginContentResolver(RefreshablePlugin refreshablePlugin, Controller controller, Object context) {
        this.refreshablePlugin = refreshablePlugin;
        this.controller = controller;
        this.context = context;
    }

    @Override
    public void updateRemoteStatus(Tuple mediaItem, Table mediaTable) {

        if (null == mediaItem || null == mediaTable) {
            return;
        }

        // Only media hub items are handled

        if (!MediaMetadataUtils.isOneMediaHubItem(mediaItem)) {
            return;
        }
        // Nothing to do if the file still exists on the file system

        String path = MediaMetadataUtils.getItemPath(mediaItem);
        // A null or empty stored path skips the existence check, so such rows still go on to the
        // provider lookup.
        if (StringUtil.isNotNullNorEmpty(path)) {
            File candidateFile = new File(path);
            if (candidateFile.exists()) {
                return;
            }
        }

        // When the provider finds nothing and the stored path is empty, neither branch below runs
        // and the row is left as it is.
        String item_path = getItemPathFromMediaProvider(mediaItem);

        if (item_path != null) {
            // A provider path equal to the stored path means nothing changed, so no update is
            // written.
            if (!item_path.equals(path)) {

                // The item was moved: update the path to point to the new
                // location without reuploading

                // Item found, update item path
                mediaItem.setField(mediaItem.getColIndexOrThrow("item_path"), "file://" + item_path);
                // Clearing item_remote_dirty together with the new path keeps the move from being
                // treated as a change that needs reuploading.
                mediaItem.setField(mediaItem.getColIndexOrThrow("item_remote_dirty"), 0L);
                // Update item
                MediaMetadataUtils.updateItem(mediaItem, mediaTable);
            }
        } else if (StringUtil.isNotNullNorEmpty(path)) {
            // Item not found, restore it to remote or remove it
            if (MediaMetadataUtils.isOnCloud(mediaItem)) {
                MediaMetadataUtils.restoreItemToRemote(mediaItem, mediaTable);
            } else {
                MediaMetadataUtils.removeItem(mediaItem.getKey(), mediaTable);
            }
        }
    }

    /**
     * Returns null when no resolver is obtained, which updateRemoteStatus treats the same as the
     * item not being found.
     */
    private String getItemPathFromMediaProvider(Tuple mediaItem) {

        MediaTypeContentResolver mediaTypeContentResolver = getMediaTypeContentResolver(mediaItem);
        if (mediaTypeContentResolver != null) {
            return mediaTypeContentResolver.getItemPathFromMediaProvider(mediaItem);
        } else {
            return null;
        }
    }

    @Override
    public void updateLocalDeletes() {
        QueryResult res = null;

        Table table = refreshablePlugin.getMetadataTable();

        QueryFilter qf = table.createQueryFilter();

        try {
            // The table must be open before querying; the finally block closes it even after the
            // early return on a null result.
            table.open();
            qf.addValueFilter(table.getColIndexOrThrow("item_path"), true, 7, "");
            res = table.query(qf);

            if (res == null) {
                return;
            }

            while (res.hasMoreElements()) {
                Tuple item = res.nextElement();

                // Each row is reconciled against the table from a fresh getMetadataTable call, not
                // the local reference.
                updateRemoteStatus(item, refreshablePlugin.getMetadataTable());
            }

        } catch (Exception e) {
            // An exception ends the loop, so the remaining rows are not processed during this
            // call.
            Log.error(TAG_LOG, "Error updating local deletes on " + refreshablePlugin.getTag(), e);
        } finally {
            // Close failures are swallowed so that a failing result close cannot prevent the table
            // close.
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                }
            }
            try {
                table.close();
            } catch (IOException e) {
            }
        }
    }

    private MediaTypeContentResolver getMediaTypeContentResolver(String mediaTypePlugin){
        // A new resolver is created on every call, which means one per row that reaches the
        // provider lookup.
        return MediaTypePluginManager.getMediaTypePlugin(mediaTypePlugin).createMediaTypeContentResolver(controller, context);
    }

    private MediaTypeContentResolver getMediaTypeContentResolver(Tuple mediaItem) {
        // The row's media_type string is the key used to pick the media type plugin.
        String mediaTypePluginMetadata = mediaItem.getStringField(mediaItem.getColIndexOrThrow("media_type"));
        return getMediaTypeContentResolver(mediaTypePluginMetadata);
    }
}
