/*
 * Repairs a media source's metadata table against the file system in two passes, first item paths,
 * then last-modified dates. Each pass opens the table, collects UPDATE bulk operations row by row,
 * applies them in one batch and closes the table in a finally block. Exceptions inside each pass
 * are logged rather than thrown. Sources that are not MediaSourcePlugin instances are only logged.
 */
package com.gallavio.android.source.media;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;
import java.util.Vector;

/**
 * Fixes the local items metadata of media sources
 */
public class NebbioloUpgrader {

    private static final String TAG_LOG = "NebbioloUpgrader";

    private SourcePlugin sourcePlugin;

    public NebbioloUpgrader(SourcePlugin source) {
        this.sourcePlugin = source;
    }

    public void upgrade() {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Upgrading source "+ sourcePlugin.getTag());
        }

        // we have to fix the media source's local items in the
        // metadata storage
        if(sourcePlugin instanceof MediaSourcePlugin) {
            MediaSourcePlugin mediaSourcePlugin = (MediaSourcePlugin) sourcePlugin;
            fixLocalItemsPath(mediaSourcePlugin);
            fixItemsLastModifiedDate(mediaSourcePlugin);
        }
    }
    
    /**
     * Try to fix local items path
     */
    private void fixLocalItemsPath(MediaSourcePlugin source) {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Fixing local items path for source "+ source.getTag());
        }
        
        Table table = source.getMetadataTable();

        // Looked up before the try, so a missing column propagates to the caller instead of being
        // logged.
        int nameColIndex = table.getColIndexOrThrow("name");
        int sizeColIndex = table.getColIndexOrThrow("size");
        int itemPathColIndex = table.getColIndexOrThrow("item_path");
        Vector<String> directories = source.getDirectoriesToScan();

        try {
            table.open();
            File f;
            Vector<Table.BulkOperation> bulkOperations = new Vector<Table.BulkOperation>();
            // Any configured entry that is not a directory ends the whole pass via return; the
            // table is still closed, but updates collected so far are not applied.
            for(String s : directories) {
                f = new File(s);
                if(!f.isDirectory()) {
                    Log.error(TAG_LOG, f + " is not a directory");
                    return;
                }
                if(Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Fixing local items path from directory: "+ s);
                }
                // listFiles returns null on an I/O error; the loop would then throw, and the catch
                // below logs it.
                File files[] = f.listFiles();
                for(File file : files) {
                    fixLocalItemPath(file, table, bulkOperations, nameColIndex, 
                            sizeColIndex, itemPathColIndex);
                }
            }

            // All updates go to the table in one call, and the call is skipped when nothing
            // matched.
            if(!bulkOperations.isEmpty()) {
                table.bulkOperations(bulkOperations);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to fix local items path", e);
        } finally {
            try {
                table.close();
            } catch (Exception e) { }
        }
    }
    
    /**
     * Looks up a row with the file's name and size, with a third filter on item_path built from
     * the file path, and queues a path rewrite for the first match only.
     */
    private void fixLocalItemPath(File file, Table table, Vector<Table.BulkOperation> bulkOperations,
            int nameColIndex, int sizeColIndex, int itemPathColIndex) throws Exception {
        QueryResult queryResult = null;
        try {
            QueryFilter filter = table.createQueryFilter();
            filter.addValueFilter(nameColIndex, true, 0, file.getName());
            filter.addValueFilter(sizeColIndex, true, 0, file.length());
            filter.addValueFilter(itemPathColIndex, true, 1, "file://" + file.getPath());

            queryResult = table.query(filter);
            if(queryResult.hasMoreElements()) {
                Tuple tuple = queryResult.nextElement();

                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Found local item with wrong metadata "+ file.getPath());
                }

                // The new row carries the old key and only the path field, so the update targets
                // that existing row.
                Tuple updatedTuple = table.createNewRow(tuple.getKey());
                updatedTuple.setField(itemPathColIndex, "file://" + file.getPath());

                bulkOperations.add(table.new BulkOperation(Table.BulkOperation.UPDATE, updatedTuple));
            }
        } finally {
            if(queryResult != null) {
                queryResult.close();
            }
        }
    }

    /**
     * Check items last modified date and update the metadata if the file on the
     * file system has a different date
     */
    private void fixItemsLastModifiedDate(MediaSourcePlugin source) {
        if(Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Fixing items last modified date for source "+ source.getTag());
        }

        Table table = source.getMetadataTable();
        QueryResult qr = null;
        try {
            table.open();
            Vector<Table.BulkOperation> bulkOperations = new Vector<Table.BulkOperation>();
            String whereClause = new StringBuffer().append("item_path")
                .append(" LIKE 'file://%'").toString();

            // update just the local items
            qr = table.query(null, null, whereClause, null, null, null, null, null, null, true);
            if(qr != null) {
                while(qr.hasMoreElements()) {
                    Tuple t = qr.nextElement();
                    fixItemLastModifiedDate(t, table, bulkOperations);
                }
            }

            if(!bulkOperations.isEmpty()) {
                table.bulkOperations(bulkOperations);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to upgrade metadata", e);
        } finally {
            try {
                table.close();
            } catch (Exception e) { }
            // The result set is closed after the table close attempt, in every outcome.
            if(qr != null) {
                qr.close();
            }
        }
    }
    
    private void fixItemLastModifiedDate(Tuple t, Table table, Vector<Table.BulkOperation> bulkOperations)
    throws Exception {
        // check the last modified date of the item on the file system
        String itemPath = t.getStringFieldOrNullIfUndefined(
                t.getColIndexOrThrow("item_path"));
        itemPath = itemPath.substring("file://".length());
        File item = new File(itemPath);
        // Rows whose file no longer exists are left unchanged.
        if (item.exists()) {
            int lastModifiedColIndex = t.getColIndexOrThrow("last_modified");
            int sizeColIndex = t.getColIndexOrThrow("size");
            long lastModified = item.lastModified();
            long size = item.length();
            long metadataLastModified = t.getLongField(lastModifiedColIndex);
            long metadataSize = t.getLongField(sizeColIndex);
            // The date is updated only while size still matches: metadata of 1000 bytes at T1
            // against a 1000-byte file at T2 is updated, but a 1200-byte file is skipped.
            if(lastModified != metadataLastModified && size == metadataSize) {
                // update the field only if it differs from the real file last
                // modified date on the phone
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Updating last modified date for item: "+ itemPath);
                }
                Tuple updateItem = table.createNewRow(t.getKey());
                updateItem.setField(lastModifiedColIndex, lastModified);
                bulkOperations.add(table.new BulkOperation(Table.BulkOperation.UPDATE, updateItem));
            }
        }
    }
}
