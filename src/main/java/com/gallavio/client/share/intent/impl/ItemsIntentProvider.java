/*
 * Builds a send intent carrying content URIs from the list of shared item infos, choosing single
 * or multiple send and a MIME type from the items' media types.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Intent;
import android.net.Uri;

import com.gallavio.functional.Optional;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ItemsIntentProvider implements IIntentProvider {

    public static ItemsIntentProvider with(Single<List<ShareItemInfo>> itemsInfo) {
        return new ItemsIntentProvider(itemsInfo);
    }

    protected ItemsIntentProvider(Single<List<ShareItemInfo>> itemsInfo) {
        this.itemsInfo = itemsInfo;
    }

    @Override
    public Single<Optional<Intent>> getIntent() {
        // The intent is built on the computation scheduler, after the upstream items Single has
        // emitted.
        return itemsInfo
                .observeOn(Schedulers.computation())
                .map(this::computeIntent);

    }

    private Optional<Intent> computeIntent(List<ShareItemInfo> itemsInfo) {
        // An empty list gives an empty Optional, which the chooser then skips without opening
        // anything.
        if (itemsInfo.isEmpty()) {
            return Optional.empty();
        }

        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<String> mediaTypes = new ArrayList<>();

        for (ShareItemInfo itemInfo : itemsInfo) {
            uris.add(itemInfo.getUri());
            // Media types are deduplicated so the count below tells whether the items are all of
            // one kind.
            if (!mediaTypes.contains(itemInfo.getMediaType())) {
                mediaTypes.add(itemInfo.getMediaType());
            }
        }

        if (uris.isEmpty() || mediaTypes.isEmpty()) {
            return Optional.empty();
        }

        Intent shareIntent = new Intent();

        if (uris.size() > 1) {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }

        if (mediaTypes.size() > 1) {
            shareIntent.setType(getMultipleMimeType());
        } else {
            shareIntent.setType(inferMimeTypeFrom(mediaTypes.get(0)));
        }

        return Optional.of(shareIntent);
    }

    /**
     * Any media type other than picture, video or audio maps to text/plain.
     */
    private String inferMimeTypeFrom(String mediaType) {
        switch (mediaType) {
            case "picture":
                return "image/*";
            case "video":
                return "video/*";
            case "audio":
                return "audio/*";
            default:
                return "text/plain";
        }
    }

    private String getMultipleMimeType() {
        return "*/*";
    }

    private final Single<List<ShareItemInfo>> itemsInfo;
}
