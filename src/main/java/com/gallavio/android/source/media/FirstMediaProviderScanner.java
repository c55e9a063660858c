package com.gallavio.android.source.media;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.scanner.AbstractMediaScanner;

/**
 * The scan of a first import of all the items: every item of the media providers of the source,
 * in all the buckets, is added in pages and queued for a low-priority upload.
 */
public class FirstMediaProviderScanner extends AbstractMediaScanner {

    public FirstMediaProviderScanner(SourcePlugin sourcePlugin, LocalOperationsHandler localOperationsHandler,
                                     Controller controller) {
        super(sourcePlugin, localOperationsHandler, controller);
    }

    /**
     * Returns true if any item was added.
     */
    @Override
    protected boolean scanFilesInternal() {
        // No bucket list: all the buckets
        return new MediaProviderImporter(sourcePlugin, controller).importBuckets(null);
    }
}
