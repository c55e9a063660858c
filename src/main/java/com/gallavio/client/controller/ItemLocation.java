package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

/**
 * One item of a plugin, by its local id, with where its content is (local path, remote url,
 * transcoded version). The locations are read from the metadata table when first asked and
 * read again on refresh.
 */
public class ItemLocation {

    private static final String TAG_LOG = ItemLocation.class.getSimpleName();

    /**
     * No item: its id is null and it has neither tuple nor locations.
     */
    public static final ItemLocation NO_ITEM_LOCATION = new ItemLocation(null, null);

    private final Long id;
    private final RefreshablePlugin plugin;

    private Tuple tuple;
    private FileLocation fullItem;
    private TranscodedVersion transcodedVersion;

    public ItemLocation(Long id, RefreshablePlugin plugin) {
        this.id = id;
        this.plugin = plugin;
    }

    public Long getId() {
        return id;
    }

    public Long getKey() {
        return id;
    }

    public RefreshablePlugin getPlugin() {
        return plugin;
    }

    /**
     * The metadata row of the item, null for NO_ITEM_LOCATION or an item no more in the table.
     */
    public synchronized Tuple getTuple() {
        if (tuple == null && id != null && plugin != null) {
            tuple = MediaMetadataUtils.retrieveItemTuple(id, plugin.getMetadataTable());
        }
        return tuple;
    }

    /**
     * Where the content of the item is.
     */
    public synchronized FileLocation getFullItem() {
        if (fullItem == null) {
            Tuple item = getTuple();
            if (item == null) {
                return new FileLocation(null, null, id != null ? id : -1);
            }
            fullItem = FileLocation.createItemLocationFromTuple(item)
                    .withSourcePlugin(plugin)
                    .withTranscodedVersion(transcodedVersion);
        }
        return fullItem;
    }

    /**
     * Reads the item again from the metadata table.
     */
    public synchronized void refreshLocationsFromDB() {
        tuple = null;
        fullItem = null;
        getFullItem();
    }

    /**
     * Asks the server the current playback url and transcoding status of the item.
     */
    public void refreshLocationsFromServer() {
        Tuple item = getTuple();
        if (item == null || plugin == null) {
            return;
        }
        if (plugin.getSyncSource() instanceof ItemMetadataRefresher) {
            TranscodedVersion tv = ((ItemMetadataRefresher) plugin.getSyncSource()).refreshItemTemporaryMetadata(item);
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Transcoded version of " + id + ": " + tv);
            }
            synchronized (this) {
                transcodedVersion = tv;
                fullItem = null;
            }
        }
        refreshLocationsFromDB();
    }

    public boolean isPlayable() {
        if (plugin instanceof SourcePlugin) {
            return ((SourcePlugin) plugin).isItemPlayable(getFullItem());
        }
        return false;
    }

    @Override
    public String toString() {
        return "ItemLocation[id=" + id + ", " + (fullItem != null ? fullItem.toString() : "not loaded") + "]";
    }
}
