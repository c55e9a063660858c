package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.SapiSyncSource;

/**
 * The thumbnails provider of a SAPI sync source: the source names the local files and reads its
 * items again from the server.
 */
public class PreviewProvider extends ThumbnailsProvider {

    public PreviewProvider(SapiSyncSource syncSource, Controller controller) {
        super(syncSource.createSapiRemoteItemsRetriever(new SapiSyncHandler(controller.getConfiguration())),
                syncSource, controller);
    }
}
