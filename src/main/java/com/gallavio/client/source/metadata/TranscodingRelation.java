/*
 * Stores one status string per server guid in its own table and reads it back. Each write opens
 * and closes the table around itself. Both read and write treat a null guid as a no-op, and a read
 * returns null then.
 */
package com.gallavio.client.source.metadata;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

/**
 * The transcoding status of the server videos, by guid ("P" while the server is transcoding).
 */
public class TranscodingRelation {

    private static final String TAG_LOG = "TranscodingRelation";

    public static final String TABLE_NAME = "transcoding";

    public static final String GUID = "guid";
    public static final String STATUS = "status";

    private final Table table;

    public TranscodingRelation() {
        table = PlatformFactory.createTable(TABLE_NAME, new String[] { GUID, STATUS }, new int[] { 0, 0 }, 0);
    }

    /**
     * Null when the guid has no stored status.
     */
    public String getTranscodingStatusForGuid(String guid) {
        if (guid == null) {
            return null;
        }
        Tuple row = MediaMetadataUtils.retrieveItemTuple(guid, table);
        if (row == null) {
            return null;
        }
        return row.getStringFieldOrNullIfUndefined(row.getColIndexOrThrow(STATUS));
    }

    public void createOrUpdateTranscodingStatus(String guid, String status) {
        if (guid == null) {
            return;
        }
        try {
            table.open();
            // The row is keyed by guid, and the contains check below picks update or insert, so
            // each guid keeps a single stored status.
            Tuple row = table.createNewRow(guid);
            row.setField(row.getColIndexOrThrow(STATUS), status);
            if (table.contains(guid)) {
                table.update(row);
            } else {
                table.insert(row);
            }
        } catch (Exception e) {
            // Failures are only logged, so the caller gets no sign that the status was not stored.
            Log.error(TAG_LOG, "Cannot store transcoding status of " + guid, e);
        } finally {
            try {
                // Closing sits in finally so the table is closed after a failure too; an error
                // while closing is ignored.
                table.close();
            } catch (Exception e) {
            }
        }
    }
}
