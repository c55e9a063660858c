package com.gallavio.domain.service;

import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;

import java.io.IOException;

/**
 * Facts about the items of the gallery source (plugin 2048).
 */
public class GalleryItemUtil {

    private final RefreshablePluginManager refreshablePluginManager;

    public GalleryItemUtil(RefreshablePluginManager refreshablePluginManager) {
        this.refreshablePluginManager = refreshablePluginManager;
    }

    /**
     * The number of gallery items the server holds, i.e. those with a guid.
     */
    public int getRemoteItemsCount() {
        SourcePlugin gallery = refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
        if (gallery == null || gallery.getMetadataTable() == null) {
            return 0;
        }
        Table metadata = gallery.getMetadataTable();
        try {
            return MediaMetadataUtils.getAllItemsGuids(metadata).size();
        } finally {
            // getAllItemsGuids opens the table and leaves it open
            try {
                metadata.close();
            } catch (IOException e) {
            }
        }
    }
}
