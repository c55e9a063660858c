package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Marks as blacklisted an item of its plugin that failed to upload too many times and is still
 * in the metadata, so it is not taken again.
 */
public class BlackListedItemMessageHandler implements BusMessageHandler {

    private static final String TAG_LOG = BlackListedItemMessageHandler.class.getSimpleName();

    private final RefreshablePlugin refreshablePlugin;

    public BlackListedItemMessageHandler(RefreshablePlugin refreshablePlugin, Controller controller) {
        this.refreshablePlugin = refreshablePlugin;
    }

    @Override
    public void receiveMessage(BusMessage message) {
        BlackListedItemMessage blackListed = (BlackListedItemMessage) message;
        // Sources are matched by reference, as the other item handlers do.
        if (blackListed.getSyncSource() != refreshablePlugin.getSyncSource()) {
            return;
        }
        Tuple item = blackListed.getItem();
        if (item == null) {
            Log.info(TAG_LOG, "Blacklisted item already removed from the metadata");
            return;
        }
        Log.info(TAG_LOG, "Item blacklisted: " + MediaMetadataUtils.getFilename(item));
        MediaMetadataUtils.updateItemValue(item, "blacklisted", 1L, refreshablePlugin.getMetadataTable());
    }

    @Override
    public boolean runOnSeparateThread() {
        return true;
    }
}
