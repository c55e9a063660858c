package com.gallavio.client.share.common;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

import io.reactivex.Single;

import java.util.List;

/**
 * Sizes of the items to share, read from the plugin's metadata table.
 */
public class Utils {

    private Utils() {
    }

    /**
     * The size of all the items; items no longer in the table count 0.
     */
    public static Single<Long> computeTotalItemsSize(List<Long> itemsIds, RefreshablePlugin refreshablePlugin) {
        return Single.fromCallable(() -> computeSize(itemsIds, refreshablePlugin, false));
    }

    /**
     * The size of the items that are only on the server, i.e. what sharing them downloads.
     */
    public static Single<Long> computeRemoteItemsSize(List<Long> itemsIds, RefreshablePlugin refreshablePlugin) {
        return Single.fromCallable(() -> computeSize(itemsIds, refreshablePlugin, true));
    }

    private static long computeSize(List<Long> itemsIds, RefreshablePlugin refreshablePlugin, boolean remoteOnly) {
        long size = 0;
        for (Long itemId : itemsIds) {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemId, refreshablePlugin.getMetadataTable());
            if (item == null || (remoteOnly && !MediaMetadataUtils.isRemoteOnlyItem(item))) {
                continue;
            }
            Long itemSize = MediaMetadataUtils.getItemSize(item);
            if (itemSize != null) {
                size += itemSize;
            }
        }
        return size;
    }
}
