/*
 * Turns a queued download into a runnable SingleDownload by reading the item's metadata row
 * through the plugin registered for its refreshable id. The name, size, media type and guid of the
 * download all come from that row.
 */
package com.gallavio.client.transfer.download;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.SingleTransferFactory;
import com.gallavio.client.transfer.TransferCompositionRoot;
import com.gallavio.storage.Tuple;

/**
 * Builds one SingleDownload per PendingDownload, into the directory the pending download names,
 * with an interrupt source bound to it. Null when the item is gone.
 */
public class SingleDownloadFactory implements SingleTransferFactory<SingleDownload, PendingDownload> {
    private final Controller controller;

    public SingleDownloadFactory(Controller controller) {
        this.controller = controller;
    }

    @Override
    public SingleDownload create(PendingDownload download) {
        // The plugin supplies the metadata table the item is read from, and it is also handed to
        // the download.
        RefreshablePlugin plugin = controller.getRefreshablePluginManager().getRefreshablePlugin(download.getRefreshableId());
        Tuple item = MediaMetadataUtils.retrieveItemTuple(download.getItemId(), plugin.getMetadataTable());
        // When the item is no longer in the metadata table, no download object is built and the
        // caller receives null.
        if (item == null) {
            return null;
        }
        // The item id is passed as its decimal string form, so 42L becomes "42", and the display
        // name is read from the "name" column.
        SingleDownload singleDownload = new SingleDownload(
                MediaMetadataUtils.getItemSize(item),
                String.valueOf(download.getItemId()),
                MediaMetadataUtils.getItemStringValue("name", item),
                MediaMetadataUtils.getMediaMetadataType(item),
                MediaMetadataUtils.getItemGuid(item),
                plugin.getMetadataTable(),
                plugin,
                controller,
                TransferCompositionRoot.createDownloadInterrupt(download));
        // Set after construction to whatever forced directory the queued entry holds.
        singleDownload.setDownloadDirectory(download.getForcedDirectory());
        return singleDownload;
    }
}
