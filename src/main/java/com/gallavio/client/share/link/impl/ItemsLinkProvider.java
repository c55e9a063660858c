/*
 * Produces a shareable URL for a set of local items by resolving their local ids to server guids
 * and saving them as a media set on the server. getLink builds a Single: the ids are mapped to
 * guids on the computation scheduler, then the save request runs on the io scheduler. The Single
 * emits the URL wrapped in an Optional, which is empty when the server returns no response. It
 * fails with RemoteContentMismatchException when not every id resolves, and with
 * NoNetworkException when offline.
 */
package com.gallavio.client.share.link.impl;

import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.share.common.NoNetworkException;
import com.gallavio.client.share.common.RemoteContentMismatchException;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.functional.Optional;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.IMediaSetSapiManager;
import com.gallavio.sapisync.sapi.MediaSetSapiManagerFactory;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

public class ItemsLinkProvider implements ILinkProvider {

    private final List<Long> itemsIds;
    private final RefreshablePlugin refreshablePlugin;
    private final IMediaSetSapiManager mediaSetSapiManager;
    private final NetworkStatus networkStatus;
    private final String description;


    public static ItemsLinkProvider with(List<Long> itemsIds, RefreshablePlugin plugin, String description) {
        return new ItemsLinkProvider(itemsIds,
                plugin,
                description,
                MediaSetSapiManagerFactory.getNewInstance(plugin).getMediaSetSapiManager(),
                PlatformFactory.createNetworkStatus());
    }

    /**
     * Arrays.asList wraps the single id in a fixed-size one-element list.
     */
    public static ItemsLinkProvider with(Long itemsId, RefreshablePlugin plugin, String description) {
        return with(Arrays.asList(itemsId), plugin, description);
    }

    public ItemsLinkProvider(List<Long> itemsIds,
            RefreshablePlugin refreshablePlugin,
            String description,
            IMediaSetSapiManager mediaSetSapiManager,
            NetworkStatus networkStatus) {
        this.itemsIds = itemsIds;
        this.refreshablePlugin = refreshablePlugin;
        this.mediaSetSapiManager = mediaSetSapiManager;
        this.networkStatus = networkStatus;
        this.description = description;
    }

    @Override
    public Single<Optional<String>> getLink() {
        // Nothing runs until subscription. Exceptions thrown inside either map step reach the
        // subscriber as an error instead of escaping getLink.
        return Single.just(itemsIds)
                .observeOn(Schedulers.computation())
                .map(items -> computeItemsGuids(items))
                .observeOn(Schedulers.io())
                .map(itemsGuids -> saveMediaSet(itemsGuids));
    }

    private Optional<String> saveMediaSet(List<String> guids) throws NoNetworkException {
        // Connectivity is checked on the io thread just before the request, after guid resolution
        // has succeeded.
        if (!networkStatus.isConnected()) {
            throw new NoNetworkException();
        }
        // The optional description is sent with the guids and may be null.
        MediaSetLandingPageResponse mediaSetLandingPageResponse = mediaSetSapiManager.saveMediaSetForItems(guids, description);
        if (mediaSetLandingPageResponse != null) {
            return Optional.of(mediaSetLandingPageResponse.getUrl());
        } else {
            return Optional.empty();
        }
    }

    private List<String> computeItemsGuids(List<Long> luids) throws RemoteContentMismatchException {
        List<String> guids = MediaMetadataUtils.getGuidsFromLuids(luids, refreshablePlugin.getMetadataTable());

        // Compares only counts. For example, 3 ids that yield 2 guids throw, carrying the plugin
        // id and both lists so the caller can reschedule the missing uploads.
        if (luids.size() != guids.size()) {
            throw new RemoteContentMismatchException(refreshablePlugin.getId(), luids, guids);
        }

        return guids;
    }
}
