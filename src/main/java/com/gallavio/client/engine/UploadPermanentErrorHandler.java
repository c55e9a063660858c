/*
 * Counts permanent upload failures for one local item in the plugin's metadata table and, once the
 * count reaches the limit, removes the item with MediaMetadataUtils.removeFromDigitalLife and
 * posts a BlackListedItemMessage on the Bus. The constructor fixes the item id and takes both
 * metadata tables from the RefreshablePlugin. Each increase call then reads the stored count,
 * writes the incremented value back and decides whether to blacklist.
 */
package com.gallavio.client.engine;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;

public class UploadPermanentErrorHandler {
    private static final String TAG_LOG = UploadPermanentErrorHandler.class.getSimpleName();

    /**
     * The stored count is compared with this limit after the increment: with 0 errors stored, the
     * third call writes 3 and triggers blacklisting.
     */
    private static final int MAX_UPLOAD_PERMANENT_ERRORS = 3;

    private final Long localId;
    private final Table metadata;
    private final Table excludedMetadata;
    private final RefreshablePlugin refreshablePlugin;

    public UploadPermanentErrorHandler(Long localId,
                                       RefreshablePlugin refreshablePlugin) {
        this.localId = localId;
        this.refreshablePlugin = refreshablePlugin;

        metadata = refreshablePlugin.getMetadataTable();
        excludedMetadata = refreshablePlugin.getExcludedMetadataTable();
    }

    public boolean increaseUploadPermanentErrors() {
        return increaseUploadPermanentErrors(false);
    }

    /**
     * Returns true only when this call brought the item to or past the limit. Any exception is
     * logged and swallowed, so the result stays false.
     */
    public boolean increaseUploadPermanentErrors(boolean blacklist) {
        QueryResult cursor = null;
        boolean permanentError = false;
        try {
            metadata.open();
            QueryFilter where = metadata.createQueryFilter(localId);

            cursor = metadata.query(where);

            int errorIdx = metadata.getColIndexOrThrow("upload_permanent_errors");

            if (cursor.hasMoreElements()) {
                Tuple item = cursor.nextElement();
                long errors = 0L;
                // An undefined column counts as zero errors, so the first failure stores 1.
                if (!item.isUndefined(errorIdx)) {
                    errors = item.getLongField(errorIdx);
                }

                Tuple update = metadata.createNewRow(localId);
                // Blacklisting stores Long.MAX_VALUE, which always passes the limit check below,
                // so a single call removes the item at once.
                long newErrors = (blacklist) ? Long.MAX_VALUE : errors + 1L;
                update.setField(errorIdx, newErrors);
                metadata.update(update);

                if (newErrors >= MAX_UPLOAD_PERMANENT_ERRORS) {
                    Log.info(TAG_LOG, () -> "An item has reached max upload errors "
                            + MediaMetadataUtils.getFilename(item));

                    MediaMetadataUtils.removeFromDigitalLife(item, metadata, excludedMetadata);
                    // The event gets a tuple fetched again by localId after the removal, not the
                    // tuple read from the cursor.
                    generateBlackListedItemEvent(getItem());
                    permanentError = true;
                }
            }
        } catch(Exception e) {
            Log.error(TAG_LOG, () -> "Cannot increment upload permanent errors", e);
        } finally {
            // The cursor is closed on every path, including when the query or the update throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return permanentError;
    }

    private void generateBlackListedItemEvent(Tuple item) {
        Log.trace(TAG_LOG, () -> "generateBlackListedItemEvent");
        BlackListedItemMessage blackListedItemMessage =
                new BlackListedItemMessage(item, refreshablePlugin.getSyncSource());
        Bus.getInstance().sendMessage(blackListedItemMessage);
    }

    private Tuple getItem() {
        return MediaMetadataUtils.retrieveItemTuple(localId, metadata);
    }
}
