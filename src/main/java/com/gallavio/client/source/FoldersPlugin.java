package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.order.FoldersOrderedView;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.Table;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The user's folders: the folders table and the sync source that refreshes it from the server.
 * Only one folders plugin exists; it is not a refreshable plugin, and its sync config (with the
 * anchors) is stored in the configuration under FOLDERS_SOURCE_ID.
 */
public class FoldersPlugin {

    private static final String TAG_LOG = "FoldersPlugin";

    /**
     * The key the folders sync config is stored under; it is no source id.
     */
    private static final int FOLDERS_SOURCE_ID = 4096;

    private final Controller controller;
    private final Folders folders;
    private final SourceConfig sourceConfig;
    private final FoldersSyncSource syncSource;

    public FoldersPlugin(Controller controller) {
        this.controller = controller;
        folders = new Folders();

        sourceConfig = new SourceConfig("folders", "application/*", FoldersSyncSource.FOLDERS_DATA_TAG);
        sourceConfig.setEncoding("none");
        sourceConfig.setSyncMode(200);
        sourceConfig.setSyncAnchor(new SapiSyncAnchor());
        loadFoldersPluginConfig();

        syncSource = new FoldersSyncSource(sourceConfig, folders);
    }

    public Folders getFolders() {
        return folders;
    }

    public Table getFoldersTable() {
        return folders.getTable();
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    public FoldersOrderedView createFoldersOrderedView() {
        return new FoldersOrderedView(getFoldersTable());
    }

    /**
     * Resets the anchor, so the next folders sync is a full one, and empties the folders table.
     */
    public void reset() {
        SyncAnchor anchor = sourceConfig.getSyncAnchor();
        if (anchor != null) {
            anchor.reset();
        }
        Table table = getFoldersTable();
        try {
            table.open();
            table.reset();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot reset folders table", e);
        } finally {
            try {
                table.close();
            } catch (Exception e) {
            }
        }
        saveFoldersPluginConfig();
    }

    private void loadFoldersPluginConfig() {
        Configuration configuration = controller.getConfiguration();
        byte[] stored = configuration.loadSourceConfig(FOLDERS_SOURCE_ID);
        if (stored != null) {
            try {
                sourceConfig.deserialize(new DataInputStream(new ByteArrayInputStream(stored)));
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot read the folders sync config", e);
            }
        }
    }

    /**
     * Stores the sync config (anchors included) and commits the configuration.
     */
    public void saveFoldersPluginConfig() {
        Configuration configuration = controller.getConfiguration();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            sourceConfig.serialize(out);
            out.flush();
            configuration.saveSourceConfig(FOLDERS_SOURCE_ID, bytes.toByteArray());
            configuration.save();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot save the folders sync config", e);
        }
    }
}
