package com.gallavio.platform;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.storage.Tuple;

/**
 * For platforms that cannot stream over HTTPS: an item is supported unless it would be played
 * from an https address (local copies are always supported).
 */
public class NoHTTPSItemChecker extends BasicItemChecker {

    @Override
    public boolean isSupported(ItemLocation itemLocation) {
        Tuple item = itemLocation.getTuple();
        if (item == null || !item.containsColumn("item_remote_url")) {
            return true;
        }
        if (item.containsColumn("item_path")) {
            String path = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_path"));
            if (path != null && path.startsWith("file://")) {
                return true;
            }
        }
        String url = item.getStringFieldOrNullIfUndefined(item.getColIndexOrThrow("item_remote_url"));
        return url == null || !url.toLowerCase().startsWith("https://");
    }
}
