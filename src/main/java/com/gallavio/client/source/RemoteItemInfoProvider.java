/*
 * Looks up the server URL of an item's full content. The stored item_remote_url is used when it is
 * already a remote URI. Otherwise the server is asked for the item's url field through a retriever
 * built from the sync source. A URL found there is written back to the metadata table, so later
 * calls skip the request.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * The server link of an item's full content, read again from the server when the metadata table
 * has none.
 */
public class RemoteItemInfoProvider {

    private static final String TAG_LOG = RemoteItemInfoProvider.class.getSimpleName();

    private final SapiRemoteItemsRetriever remoteItemsRetriever;

    public RemoteItemInfoProvider(SapiSyncSource syncSource, Controller controller) {
        this.remoteItemsRetriever = syncSource.createSapiRemoteItemsRetriever(
                new SapiSyncHandler(controller.getConfiguration()));
    }

    /**
     * The link of the item content (first entry); null when the server gives no link.
     */
    public String[] getRemoteLinkInfo(Tuple item, Table table) {
        String url = MediaMetadataUtils.getItemStringValue("item_remote_url", item);
        String guid = MediaMetadataUtils.getItemGuid(item);
        // The server cannot be asked without a guid, so a non-remote stored value falls through to
        // the final check and yields null.
        if (!MediaMetadataUtils.isRemoteURI(url) && StringUtil.isNotNullNorEmpty(guid)) {
            url = null;
            try {
                JSONArray fields = new JSONArray();
                fields.put("url");
                SapiRemoteItemsRetriever.RemoteItemInfo info = remoteItemsRetriever.getItem(guid, fields);
                if (info != null && info.singleItem != null && info.singleItem.item != null) {
                    String path = info.singleItem.item.optString("url", null);
                    if (StringUtil.isNotNullNorEmpty(path)) {
                        // The url field from the answer is combined with the server URL that the
                        // answer came from.
                        url = StringUtil.composeUrl(info.singleItem.serverUrl, path);
                        MediaMetadataUtils.updateItemValue(item, "item_remote_url", url, table);
                    }
                }
            } catch (Exception e) {
                // A failed request is only logged; url stays null, so the method returns null.
                Log.error(TAG_LOG, "Cannot read the link of item " + guid, e);
            }
        }
        if (!MediaMetadataUtils.isRemoteURI(url)) {
            return null;
        }
        return new String[] { url };
    }
}
