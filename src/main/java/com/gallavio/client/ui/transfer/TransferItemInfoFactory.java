package com.gallavio.client.ui.transfer;

import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;

import io.reactivex.Observable;

/**
 * Reads from its source's metadata the item shown in the transfer view.
 */
class TransferItemInfoFactory {

    private TransferItemInfoFactory() {
    }

    /**
     * Emits the item's name, size, media type and thumbnail; nothing for NO_ITEM_INFO or for an
     * item no longer in the metadata, so the item shown stays as it is.
     */
    static Observable<TransferItemInfo> transferItemInfo(ItemInfo itemInfo) {
        if (itemInfo == null || itemInfo.refreshablePlugin == null || itemInfo.itemId == null) {
            return Observable.empty();
        }
        return Observable.defer(() -> {
            Tuple item = MediaMetadataUtils.retrieveItemTuple(itemInfo.itemId,
                    itemInfo.refreshablePlugin.getMetadataTable());
            if (item == null) {
                return Observable.empty();
            }
            return Observable.just(new AutoValue_TransferItemInfo.Builder()
                    .name(MediaMetadataUtils.getItemStringValue("name", item))
                    .size(MediaMetadataUtils.getItemSize(item))
                    .mediatype(MediaMetadataUtils.getItemStringValue("media_type", item))
                    .thumbnailPath(MediaMetadataUtils.getItemThumbnailPath(item))
                    .build());
        });
    }
}
