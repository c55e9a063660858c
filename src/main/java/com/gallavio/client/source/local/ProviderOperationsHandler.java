/*
 * Imports media rows from a provider cursor into a plugin's metadata table in pages of 200. For
 * each page it inserts entries not yet in the metadata table and deletes matching ones from the
 * excluded table. It then queues a low-priority upload for every inserted tuple. Entries are
 * compared only by filename and size, so the diff ignores path and id. The plugin passed to the
 * constructor must also be a LocalItemMetadataFiller, or the cast throws.
 */
package com.gallavio.client.source.local;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.JavaUtils;
import com.gallavio.util.Log;
import com.gallavio.util.SetUtils;
import com.gallavio.util.rx.RxCursors;

import io.reactivex.Observable;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ProviderOperationsHandler {

    private static final String TAG_LOG = ProviderOperationsHandler.class.getSimpleName();

    private static final int IMPORT_PAGE_SIZE = 200;

    private RefreshablePlugin sourcePlugin;
    private LocalItemMetadataFiller localMetadataFiller;
    private PendingUploadRepository pendingUploadRepository;

    public ProviderOperationsHandler(RefreshablePlugin plugin, PendingUploadRepository pendingUploadRepository) {
        this.sourcePlugin = plugin;
        this.localMetadataFiller = (LocalItemMetadataFiller) plugin;
        this.pendingUploadRepository = pendingUploadRepository;
    }

    public boolean handleAddMediaCursor(Cursor cursor) {
        // Example: 450 cursor rows become pages of 200, 200 and 50. Each page returns whether it
        // built any insert, and the reduce ORs those results, so the method returns true if at
        // least one page added something.
        return getEntriesFromProvider(cursor)
                .buffer(IMPORT_PAGE_SIZE)
                .serialize()
                .map(page -> addPage(page))
                .reduce(false, (contentAdded, itemAdded) -> contentAdded || itemAdded)
                .blockingGet();
    }

    private boolean addPage(List<Entry> page) throws Exception {
        Log.debug(TAG_LOG, "Importing item page of size: " + page.size());

        // Both tables are re-read for every page, so rows inserted by an earlier page count as
        // current for later ones. This stops duplicates when the same filename and size appear in
        // two pages.
        HashSet<Entry> pageEntries = new HashSet<>(page);
        HashSet<Entry> currentEntries = JavaUtils.supplyOrDefault(
                () -> getEntriesFromMetadata(sourcePlugin.getMetadataTable()),
                new HashSet<>());
        HashSet<Entry> excludedEntries = JavaUtils.supplyOrDefault(
                () -> getEntriesFromMetadata(sourcePlugin.getExcludedMetadataTable()),
                new HashSet<>());

        Set<Entry> toAdd = SetUtils.subtraction(pageEntries, currentEntries);
        // Only excluded entries that reappear in this page are removed from the excluded table.
        Set<Entry> toRemove = SetUtils.intersection(excludedEntries, pageEntries);

        Table metadata = sourcePlugin.getMetadataTable();
        Table excluded = sourcePlugin.getExcludedMetadataTable();
        Vector<Table.BulkOperation> addOperations = computeAddBulkOperations(toAdd, metadata);
        Log.debug(TAG_LOG, "Items to be added added to metadata: " + toAdd.size());
        Vector<Table.BulkOperation> removeOperations = computeDeleteBulkOperations(toRemove, excluded);
        Log.debug(TAG_LOG, "Items to be removed from excluded: " + toRemove.size());

        try {
            metadata.beginTransaction();
            // The excluded deletions run between beginTransaction and setTransactionSuccessful on
            // the metadata table. If either bulk call throws, success is never marked and the
            // exception propagates out of the page.
            metadata.bulkOperations(addOperations);

            excluded.bulkOperations(removeOperations);

            metadata.setTransactionSuccessful();
        } finally {
            try {
                // A failure while ending the transaction is swallowed, so uploads are still
                // scheduled for this page.
                metadata.endTransaction();
            } catch (Exception ignored) {

            }
        }

        // Uploads are queued only after the transaction block. They use the tuples built for
        // insertion, one per insert operation.
        scheduleUploads(addOperations);
        return addOperations.size() > 0;
    }

    private void scheduleUploads(Vector<Table.BulkOperation> addOperations) {
        Set<PendingUpload> pendingUploads = new HashSet<>();
        for (Table.BulkOperation operation : addOperations) {
            pendingUploads.add(PendingUploadFactory
                    .createLowPriorityUpload(operation.getTuple(), sourcePlugin.getId()));
        }

        pendingUploadRepository.insertAll(pendingUploads);
    }

    @NonNull
    private Vector<Table.BulkOperation> computeDeleteBulkOperations(
            Set<Entry> toRemove,
            Table excluded) {
        Vector<Table.BulkOperation> bulkRemoveOperations = new Vector<>();
        for (Entry entry : toRemove) {
            try {
                // Requires a non-null id. Entries built from the cursor carry a null id, and only
                // entries read from a table have one.
                bulkRemoveOperations.add(excluded.new BulkOperation(Table.BulkOperation.DELETE,
                        entry.getId()));
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to import item to excluded with path: " + entry.getPath());
            }
        }
        return bulkRemoveOperations;
    }

    @NonNull
    private Vector<Table.BulkOperation> computeAddBulkOperations(
            Set<Entry> toAdd,
            Table metadata) {
        Vector<Table.BulkOperation> bulkAddOperations = new Vector<>();
        // A failure for one entry is logged and skipped. The rest of the page still gets imported,
        // and the returned vector may be shorter than toAdd.
        for (Entry entry : toAdd) {
            try {
                Tuple metadataItem = metadata.createNewRow();
                localMetadataFiller.fillItemWithMetadata(metadataItem, new File(entry.getPath()), true, true);
                bulkAddOperations.add(metadata.new BulkOperation(Table.BulkOperation.INSERT, metadataItem));
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to import item to metadata with path: " + entry.getPath());
            }
        }
        return bulkAddOperations;
    }

    private Observable<Entry> getEntriesFromProvider(Cursor cursor) {
        return RxCursors.consumeMap(cursor, (cur) -> {
            // The path is read from column 1 of the outer cursor, not through the lambda argument.
            // The size comes from the file on disk, and File.length gives 0 when the file does not
            // exist.
            String path = cursor.getString(1);
            File file = new File(path);
            // The id is null because the row is not yet in any table.
            return new Entry(null, path, file.getName(), file.length());
        });
    }

    private HashSet<Entry> getEntriesFromMetadata(Table table) throws Exception {
        HashSet<Entry> entries = RxCursors.consume(table.query())
                .map((cur) -> {
                    long size = MediaMetadataUtils.getItemSize(cur);
                    String fileName = MediaMetadataUtils.getFilename(cur);
                    String path = MediaMetadataUtils.getItemPath(cur);
                    // The table key is cast to Long, so tables read here must use Long keys.
                    return new Entry((Long) cur.getKey(), path, fileName, size);
                })
                .collectInto(new HashSet<Entry>(), (set, element) -> set.add(element))
                .blockingGet();
        return entries;
    }

    /**
     * Value used for set diffs: equals and hashCode use only filename and size. Two files with the
     * same name and length in different folders are therefore the same entry.
     */
    private static class Entry {
        Long id;
        String path;
        String filename;
        long size;

        public Entry(@Nullable Long id, String path, String filename, long size) {
            this.id = id;
            this.path = path;
            this.filename = filename;
            this.size = size;
        }

        public Long getId() {
            return id;
        }

        public String getPath() {
            return path;
        }

        public String getFilename() {
            return filename;
        }

        public long getSize() {
            return size;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Entry entry = (Entry) o;

            if (size != entry.size) {
                return false;
            }
            return filename != null ? filename.equals(entry.filename) : entry.filename == null;

        }

        @Override
        public int hashCode() {
            int result = filename != null ? filename.hashCode() : 0;
            // Folds the 64-bit size into 32 bits by XOR-ing its high half into its low half. For
            // example, size 5 gives 31 * filename.hashCode() + 5.
            result = 31 * result + (int) (size ^ (size >>> 32));
            return result;
        }
    }
}
