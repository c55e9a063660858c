/*
 * Imports a media source's items from each of its provider URIs, limited to the given bucket ids.
 * Each URI is queried through the platform media utils, newest modification first. The resulting
 * cursor goes to a ProviderOperationsHandler bound to the controller's pending upload repository.
 * The overall result is true if any URI imported something.
 */
package com.gallavio.android.source.media;

import android.database.Cursor;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.local.ProviderOperationsHandler;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.util.Log;

import java.util.List;
import java.util.Vector;

/**
 * Import the backup items from media provider (and if it's present, from additional providers).
 *
 */
public class MediaProviderImporter {

    private static final String TAG_LOG = "MediaProviderImporter";

    private SourcePlugin sourcePlugin;

    private Controller controller;

    public MediaProviderImporter(final SourcePlugin sourcePlugin, Controller controller) {
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
    }

    public boolean importBuckets(List<Integer> bucketIds) {

        boolean isAtLeastOnePathImported = false;

        // The source plugin must be a MediaSourcePlugin, or this cast throws.
        Vector<Uri> uris =
                ((MediaSourcePlugin)sourcePlugin).getProviderUris();

        if (uris == null || uris.isEmpty()) {
            // 2 is the debug log level
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "No media provider found for source: " + sourcePlugin.getTag());
            }

            return false;
        }

        for (Uri uri : uris) {
            // handleUri comes first so that every URI is processed even after an earlier one
            // returned true. With the operands swapped, the || would short-circuit and skip the
            // remaining URIs.
            isAtLeastOnePathImported = handleUri(uri, bucketIds) || isAtLeastOnePathImported;
        }

        return isAtLeastOnePathImported;
    }

    private boolean handleUri(Uri uri, List<Integer> bucketIds) {
        AndroidMediaUtils mediaUtils = (AndroidMediaUtils)PlatformFactory.createMediaUtils();
        Cursor mediaCursor = mediaUtils.getMediaItemsFromProvider(uri, "date_modified DESC",
                bucketIds);
        // A null cursor counts as nothing imported for this URI.
        if (mediaCursor != null) {
            return handleCursor(mediaCursor);
        }

        return false;
    }

    private boolean handleCursor(Cursor mediaCursor) {

        ProviderOperationsHandler opHandler =
                new ProviderOperationsHandler(sourcePlugin, controller.getPendingUploadRepository());

        // The cursor is closed in every case. An exception is logged and reported as false rather
        // than aborting the other URIs.
        try {
            return opHandler.handleAddMediaCursor(mediaCursor);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Error while adding media cursor.", e);
        } finally {
            mediaCursor.close();
        }

        return false;
    }
}
