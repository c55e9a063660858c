package com.gallavio.client.source.metadata;

import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * This class can be used to check and repair the integrity of the saved items metatada.
 * When the items metadata doesn't match the actual SDCard contents, the tables are
 * fixed.
 */
public class MediaMetadataIntegrityChecker {

    private static final String TAG_LOG = MediaMetadataIntegrityChecker.class.getSimpleName();

    private final MediaMetadata mediaMetadata;

    /**
     * Constructor
     * @param mediaMetadata the metadata tables
     */
    public MediaMetadataIntegrityChecker(MediaMetadata mediaMetadata) {
        this.mediaMetadata = mediaMetadata;
    }

    /**
     * Check and fix the integrity of the tracked items
     */
    public void checkMetadataIntegrity() {
        checkItemsIntegrity(mediaMetadata.getMetadataTable());
    }

    /**
     * Check and fix the integrity of the excluded items
     */
    public void checkExcludedMetadataIntegrity() {
        checkItemsIntegrity(mediaMetadata.getExcludedMetadataTable());
    }

    /**
     * Check and fix the integrity of the items tracked in the given table.
     *
     * @param table the table containing the tracked items
     */
    private void checkItemsIntegrity(Table table){
        QueryResult result = null;
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Check items integrity for table: " + table.getName());
        }
        // Any exception ends the scan for the rest of the table. It is logged and not rethrown to
        // the caller.
        try {
            table.open();

            QueryFilter filter = table.createQueryFilter();
            filter.addValueFilter(table.getColIndexOrThrow(MediaMetadataVersion2.METADATA_DELETED),
                    true, 0, 0);

            result = table.query(filter);

            while (result.hasMoreElements()) {
                Tuple tuple = result.nextElement();
                checkItemIntegrity(tuple, table);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to check items integrity", e);
        } finally {
            // The query result is closed before the table. Close errors are ignored so the table
            // close still runs.
            try {
                result.close();
            } catch (Exception e) { }
            try {
                table.close();
            } catch (Exception e) { }
        }
    }

    private void checkItemIntegrity(Tuple tuple, Table table) throws IOException {

        int itemPathIndex = tuple.getColIndexOrThrow(MediaMetadataVersion2.METADATA_ITEM_PATH);
        String itemPath = tuple.getStringField(itemPathIndex);
        if (!itemPath.startsWith("file://") && !itemPath.startsWith("/")) {
            // Not a local file path, nothing to check
            return;
        }

        if (itemPath.startsWith("file://")) {
            itemPath = itemPath.substring("file://".length());
        }

        File f = new File(itemPath);
        if (!f.exists()) {

            if (MediaMetadataUtils.isOnCloud(tuple)) {
                // The item is already synchronized and there is no local file, we can "soft delete"
                // it.
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The item is synchronized, need a soft delete");
                }
                softDeleteFromTable(tuple, table);
            } else {
                // The items was not yet synchronized and the local file was deleted, we also need
                // to fully delete it
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The item was not synchronized, need a full delete");
                }
                fullDeleteFromTable(tuple, table);
            }
        }
    }
    /**
     * The row is kept and restored as a remote-only item rather than removed.
     */
    private void softDeleteFromTable(Tuple tuple, Table table) {
        MediaMetadataUtils.restoreItemToRemote(tuple, table);
    }

    /**
     * Removes the row by its key; nothing about the item remains in this table.
     */
    private void fullDeleteFromTable(Tuple tuple, Table table) {
        MediaMetadataUtils.removeItem(tuple.getKey(), table);
    }
}
