/*
 * Supplies the full-size strategy for the shared download flow: an item is taken from the path
 * stored in its metadata, and otherwise fetched whole by a full-item downloader that uses the sync
 * source's temp directory and writes into the media type's default directory.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;

import com.gallavio.client.engine.FullItemDownloader;
import com.gallavio.client.engine.ItemDownloader;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.MediaUtils;

import java.util.List;

public class FullSizeItemsProvider extends BaseLocalItemsProvider {

    public FullSizeItemsProvider(
            List<Long> itemsId,
            RefreshablePlugin refreshablePlugin,
            Context context,
            MediaUtils mediaUtils
    ) {
        super(itemsId, refreshablePlugin, context, mediaUtils);
    }

    @Override
    protected String getLocalPath(Tuple columns) {
        return MediaMetadataUtils.getItemPath(columns);
    }

    @Override
    protected ItemDownloader getDownloaderFor(Tuple columns) {
        return new FullItemDownloader(
            columns,
            source().getMetadataTable(),
            source().getTempDataDirectory(),
            getTargetDirectory(columns).getPath(),
            source()
        );
    }
}
