/*
 * Gives casting details for one item tuple of a refreshable plugin: the URL to cast and its
 * content type. getItemUrl checks the item's media type plugin and returns either the item's
 * external link or its preview URL. Both lookups go through providers built in the constructor
 * from the plugin's sync source and the controller.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

public class ItemCastInfo {
    private Tuple currentItem;
    private RefreshablePlugin refreshablePlugin;
    private PreviewProvider previewProvider;
    private RemoteItemInfoProvider remoteItemInfoProvider;

    public ItemCastInfo(Tuple currentItem, RefreshablePlugin refreshablePlugin, Controller controller) {
        this.currentItem = currentItem;
        this.refreshablePlugin = refreshablePlugin;
        // The plugin's sync source must be a SapiSyncSource, or construction fails with
        // ClassCastException.
        this.previewProvider = new PreviewProvider((SapiSyncSource) refreshablePlugin.getSyncSource(), controller);
        this.remoteItemInfoProvider = new RemoteItemInfoProvider((SapiSyncSource) refreshablePlugin.getSyncSource(), controller);
    }

    public String getItemUrl() {
        if(MediaTypePluginManager.getMediaTypePluginForItem(currentItem).getCastFullBinary()) {
            // Returns the 'external link' of the item when it is available
            String[] remoteInfo = remoteItemInfoProvider.getRemoteLinkInfo(currentItem, refreshablePlugin.getMetadataTable());
            if (remoteInfo != null) {
                // The first element of the remote link info is the link URL; missing link info
                // yields null instead of a preview.
                return remoteInfo[0];
            } else {
                return null;
            }
        } else {
            return getPreviewURL();
        }
    }

    public String getItemContentType() {
        String mimetype;
        mimetype = currentItem.getStringFieldOrNullIfUndefined(currentItem.getColIndexOrThrow("mime"));
        // A null or empty mime column falls back to the media type plugin's default mime type.
        if(StringUtil.isNullOrEmpty(mimetype)) {
            mimetype = MediaTypePluginManager.getMediaTypePluginForItem(currentItem).getDefaultMimeType();
        }
        return mimetype;
    }

    public String getPreviewURL() {
        return previewProvider.getRemotePreviewUrl(currentItem, refreshablePlugin.getMetadataTable());

    }

    public Tuple getCurrentItem() {
        return currentItem;
    }

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }
}
