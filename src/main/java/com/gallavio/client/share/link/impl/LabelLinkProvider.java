/*
 * Produces a shareable URL for a label by saving it as a media set on the server. Unlike the item
 * provider there is no guid resolution step: getLink hops straight to the io scheduler, checks
 * connectivity and makes the save call. It emits an Optional URL that is empty on a null response,
 * or fails with NoNetworkException when offline.
 */
package com.gallavio.client.share.link.impl;

import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.share.common.NoNetworkException;
import com.gallavio.client.source.Label;
import com.gallavio.functional.Optional;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.IMediaSetSapiManager;
import com.gallavio.sapisync.sapi.MediaSetSapiManagerFactory;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public class LabelLinkProvider implements ILinkProvider {

    private final Label label;
    private final IMediaSetSapiManager mediaSetSapiManager;
    private final NetworkStatus networkStatus;
    /**
     * The plugin is used only to obtain the media-set server manager.
     */
    public static LabelLinkProvider with(Label label, RefreshablePlugin plugin) {
        return new LabelLinkProvider(label,  MediaSetSapiManagerFactory.getNewInstance(plugin).getMediaSetSapiManager(),
                PlatformFactory.createNetworkStatus());
    }

    public LabelLinkProvider(Label label, IMediaSetSapiManager mediaSetSapiManager, NetworkStatus networkStatus) {

        this.label = label;
        this.mediaSetSapiManager = mediaSetSapiManager;
        this.networkStatus = networkStatus;
    }

    @Override
    public Single<Optional<String>> getLink() {
        // Work is deferred to subscription. label1 is the same object as the field, so each
        // subscription saves the same label again.
        return Single.just(label)
                .observeOn(Schedulers.io())
                .map(label1 -> saveMediaSet(label1));

    }

    private Optional<String> saveMediaSet(Label label) throws NoNetworkException {
        if (!networkStatus.isConnected()) {
            throw new NoNetworkException();
        }
        // A null response becomes an empty Optional rather than an error.
        MediaSetLandingPageResponse mediaSetLandingPageResponse = mediaSetSapiManager.saveMediaSetForLabel(label);

        if (mediaSetLandingPageResponse != null) {
            return Optional.of(mediaSetLandingPageResponse.getUrl());
        } else {
            return Optional.empty();
        }
    }
}
