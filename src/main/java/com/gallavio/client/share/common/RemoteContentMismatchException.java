package com.gallavio.client.share.common;

import java.util.List;

/**
 * Some of the items to share exist only on the device (no server guid yet), so the server cannot
 * share them. It carries the plugin and the local ids, so their upload can be scheduled again.
 */
public class RemoteContentMismatchException extends Exception {

    private final int refreshablePluginId;
    private final List<Long> localItemIds;
    private final List<String> remoteItemGuids;

    /**
     * @param localItemIds the ids of all the items to share
     * @param remoteItemGuids the guids found for them, fewer than the ids
     */
    public RemoteContentMismatchException(int refreshablePluginId, List<Long> localItemIds,
                                          List<String> remoteItemGuids) {
        super((localItemIds.size() - remoteItemGuids.size()) + " of " + localItemIds.size()
                + " items are not on the server");
        this.refreshablePluginId = refreshablePluginId;
        this.localItemIds = localItemIds;
        this.remoteItemGuids = remoteItemGuids;
    }

    public int getRefreshablePluginId() {
        return refreshablePluginId;
    }

    public List<Long> getLocalItemIds() {
        return localItemIds;
    }

    /**
     * How many of the items have no server guid.
     */
    public int getLocalItemsCount() {
        return localItemIds.size() - remoteItemGuids.size();
    }
}
