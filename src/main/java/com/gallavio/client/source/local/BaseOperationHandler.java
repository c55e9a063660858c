/*
 * Shared lookup helpers for handlers of local-file operations. A file can be matched to its own
 * row in either the main metadata table or the excluded-items table through MediaMetadataUtils. It
 * can also be matched to a "twin" row through the optional twin detection policy. The class also
 * defines the not-allowed and not-found result codes and the exception that subclasses throw when
 * an item is rejected.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

public class BaseOperationHandler {

    private static final String TAG_LOG = BaseOperationHandler.class.getSimpleName();

    private LocalTwinDetectionPolicy localTwinDetectionPolicy;

    private MediaMetadata mediaMetadata;

    public BaseOperationHandler(MediaMetadata mediaMetadata, LocalTwinDetectionPolicy localTwinDetectionPolicy) {
        this.mediaMetadata = mediaMetadata;
        this.localTwinDetectionPolicy = localTwinDetectionPolicy;
    }

    /**
     * Both tables are fetched from mediaMetadata on every call rather than cached.
     */
    protected Table getMetadataTable() {
        return mediaMetadata.getMetadataTable();
    }

    protected Table getExcludedMetadataTable() {
        return mediaMetadata.getExcludedMetadataTable();
    }

    /**
     * The final wrappers add only debug logging. Lookup behaviour is changed by overriding
     * findItemFromTable or findTwinFromTable.
     */
    protected final Tuple findItemFromMetadata(File file) {
        Tuple item = findItemFromTable(file, getMetadataTable());
        if (item != null && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item found from digital life");
        }
        return item;
    }

    protected final Tuple findItemFromExcludedMetadata(File file) {
        Tuple item = findItemFromTable(file, getExcludedMetadataTable());
        if (item != null && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item found from excluded items");
        }
        return item;
    }

    protected Tuple findItemFromTable(File file, Table metadataTable) {
        return MediaMetadataUtils.findItemForLocalFile(file, metadataTable);
    }


    protected Tuple findTwinFromMetadata(File file) {
        Tuple twin = findTwinFromTable(file, getMetadataTable());
        if (twin != null && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Twin found from digital life");
        }
        return twin;
    }

    protected Tuple findTwinFromExcludedMetadata(File file) {
        Tuple twin = findTwinFromTable(file, getExcludedMetadataTable());
        if (twin != null && Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Twin found from excluded items");
        }
        return twin;
    }

    /**
     * Without a twin policy every twin lookup returns null, so callers fall through to their
     * not-found result.
     */
    protected Tuple findTwinFromTable(File file, Table metadataTable) {
        if (localTwinDetectionPolicy != null) {
            return localTwinDetectionPolicy.findTwinForFile(file, metadataTable);
        } else {
            return null;
        }
    }

    /**
     * Thrown by update paths in subclasses when a constraint rejects a file, and caught there and
     * turned into itemNotAllowed().
     */
    static class ItemNotAllowedException extends Exception { }

    /**
     * Returns -3. The subclass's success codes (2, 7) and untouched codes (-1, -2) do not overlap
     * it or the not-found -4.
     */
    int itemNotAllowed() {
        // The supplier form builds the message only when the logger asks for it.
        Log.debug(TAG_LOG, () -> "Item not allowed");
        return -3;
    }

    int itemNotFound() {
        Log.debug(TAG_LOG, () -> "Item not found");
        return -4;
    }

}
