/*
 * Tracks local media changes for synchronization by reading flag columns of a metadata table and
 * sorting its dirty rows into new, updated and deleted key lists. begin must run first: it
 * replaces the three lists and, for the listed sync codes, fills them through
 * computeIncrementalChanges. The getters and counts then read those lists, and end clears them.
 * After items are sent, setItemsStatus or removeItem write results back: successful new or updated
 * rows get synchronized set to 1 and dirty set to 0, while deleted rows are handed to
 * MediaMetadataUtils together with the excluded table. Every table access opens the metadata table
 * and closes it in a finally block.
 */
package com.gallavio.client.source;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.ItemStatus;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.sync.client.TrackerException;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Basic implementation of ChangesTracker for tracking changes into TrackableItem
 * objects. An extension could just extend this class and override specific
 * aspects to modify the default behavior.
 *
 */
public class MediaTracker implements ChangesTracker {

    private static final String TAG_LOG = "MediaTracker";

    /**
     * Keys (id strings) of changed rows, filled by begin and cleared by end. A null list means
     * that category is not tracked for the current session, so its getter returns null and its
     * count returns 0.
     */
    protected Vector updatedItems;
    protected Vector newItems;
    protected Vector deletedItems;
    /**
     * Sync mode code given to the last begin call.
     */
    protected int syncMode;

    /**
     * The associated syncsource
     */
    protected TrackableSyncSource syncSource;

    /**
     * The metadata table
     */
    protected Table metadata;

    /**
     * The excluded metadata table
     */
    protected Table excludedMetadata;


    /**
     * Creates a new instance of MediaTracker
     */
    public MediaTracker(Table metadata, Table excludedMetadata) {
        this.metadata = metadata;
        this.excludedMetadata = excludedMetadata;
    }

    public void setSyncSource(TrackableSyncSource sc) {
        this.syncSource = sc;
    }

    /**
     * Fresh lists are created before any computation, so keys from a previous session never carry
     * over into this one.
     */
    public void begin(int syncMode, boolean resume) throws TrackerException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "begin");
        }
        this.syncMode = syncMode;
        this.newItems = new Vector();
        this.updatedItems = new Vector();
        this.deletedItems = new Vector();
        // For codes 200, 202 and 204 all three categories are computed. For 201, 203 and 205 the
        // lists stay empty unless resuming, and with 205 even a resume leaves them empty; any
        // other code also leaves all three empty.
        if (syncMode == 200 ||
            syncMode == 202 ||
            syncMode == 204)
        {
            computeIncrementalChanges();
        } else if (syncMode == 201 ||
                   syncMode == 203 ||
                   syncMode == 205) {
            // On a resume with 201 or 203 the full computation runs, then the new and deleted
            // lists are set to null, so getNewItems and getDeletedItems return null and only
            // updated keys remain for hasChangedSinceLastSync.
            if (resume && syncMode != 205) {
                // Only the updated items are kept in this case
                computeIncrementalChanges();
                this.newItems = null;
                this.deletedItems = null;
            }
        }
    }

    public void end() throws TrackerException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "end");
        }

        this.newItems = null;
        this.updatedItems = null;
        this.deletedItems = null;
    }

    /**
     * Call to check if the given item has changed since last sync.
     * The implementation simply looks for the given item key in the
     * updatedItems array.
     *
     * @param itemKey the key of the item
     */
    public boolean hasChangedSinceLastSync(String itemKey, long item) {
        // The long parameter is not used; only the key is matched, by String equality against keys
        // stored as id.toString(), so id 42 matches the key "42".
        if (updatedItems != null) {
            return updatedItems.contains(itemKey);
        } else {
            return false;
        }
    }

    /**
     * Computes incremental changes from the dirty rows of the metadata table.
     * Deleted items have the deleted flag set.
     * New items have the synchronized flag set to 0.
     * Updated items have the synchronized flag set to 1.
     *
     */
    private void computeIncrementalChanges() throws TrackerException {

        // Declared outside the try so the finally block can close the cursor even when a later
        // step throws.
        QueryResult qResult = null;

        try {
            metadata.open();
            // The dirty_content lookup keeps no result; it makes the method fail early with an
            // exception when that column is missing.
            int indexOfDirtyColumns = metadata.getColIndexOrThrow("dirty");
            metadata.getColIndexOrThrow("dirty_content");

            QueryFilter qFilter = metadata.createQueryFilter();
            // Filters on the dirty column with the value 1, which per the method's contract
            // selects the dirty rows; the projection keeps only the flag columns read below.
            qFilter.addValueFilter(indexOfDirtyColumns, false, 0, 1);
            qFilter.setProjection(new String[]
                                            {"id",
                                            "dirty",
                                            "dirty_content",
                                            "deleted",
                                            "synchronized"});
            qResult = metadata.query(qFilter);

            while (qResult.hasMoreElements()) {
                Tuple metadataItem = qResult.nextElement();
                int indexOfId = metadataItem.getColIndexOrThrow("id");
                int indexOfDeleted = metadataItem.getColIndexOrThrow("deleted");
                int indexOfSynchronized = metadataItem.getColIndexOrThrow("synchronized");

                // The id is boxed so that toString can produce the key string stored in the lists.
                Long id = metadataItem.getLongField(indexOfId);
                long deleted = metadataItem.getLongField(indexOfDeleted);
                long isSynchronized = metadataItem.getLongField(indexOfSynchronized);

                // Deletion wins over the other flags: a deleted row goes to deletedItems whatever
                // its synchronized value. Otherwise synchronized 0 means new and any other value
                // means updated, so deleted=0 with synchronized=1 gives an updated key.
                if (deleted == 1) {
                    if(Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Found a deleted item with id: " + id);
                    }
                    deletedItems.addElement(id.toString());
                } else {
                    if (isSynchronized == 0) {
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Found a new item with id: " + id);
                        }
                        // Not synchronized tuples represent new items
                        newItems.addElement(id.toString());
                    } else {
                        // Synchronized tuples represent updated items
                        if(Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Found an updated item with id: " + id);
                        }
                        updatedItems.addElement(id.toString());
                    }
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Error in computing changes", e);
            // Only the message of the IOException is carried into the TrackerException.
            throw new TrackerException(e.getMessage());
        } finally {
            // The cursor is closed before the table; if closing the table fails, its
            // TrackerException replaces any exception already in flight.
            if (qResult != null) {
                qResult.close();
            }

            try {
                metadata.close();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot close metadata table", e);
                throw new TrackerException(e.getMessage());
            }
        }
    }

    public Enumeration getNewItems() throws TrackerException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getNewItems");
        }
        // Returns null rather than an empty enumeration when the list was nulled by a resume or by
        // end, so callers must check for null.
        if(newItems != null) {
            return newItems.elements();
        } else {
            return null;
        }
    }

    public int getNewItemsCount() throws TrackerException {
        // A null list counts as 0, so the count cannot tell an absent category from an empty one.
        if(newItems != null) {
            return newItems.size();
        } else {
            return 0;
        }
    }

    public Enumeration getUpdatedItems() throws TrackerException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getUpdatedItems");
        }
        if(updatedItems != null) {
            return updatedItems.elements();
        } else {
            return null;
        }
    }

    public int getUpdatedItemsCount() throws TrackerException {
        if(updatedItems != null) {
            return updatedItems.size();
        } else {
            return 0;
        }
    }

    public Enumeration getDeletedItems() throws TrackerException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getDeletedItems");
        }
        if(deletedItems != null) {
            return deletedItems.elements();
        } else {
            return null;
        }
    }

    public int getDeletedItemsCount() throws TrackerException {
        if(deletedItems != null) {
            return deletedItems.size();
        } else {
            return 0;
        }
    }

    /**
     * Keys must parse as long row ids; a bad key throws inside the loop and aborts the batch as a
     * TrackerException. Removals for deleted keys run immediately in the loop, while flag updates
     * are collected and written in a single bulkOperations call afterwards, so a failure mid-loop
     * can leave some removals applied and no flag updates.
     */
    public void setItemsStatus(Vector items) throws TrackerException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "setItemsStatus");
        }

        try {
            metadata.open();
            ItemStatus status;
            String key;
            long id;
            int itemStatus;
            Vector<Table.BulkOperation> operations = new Vector<Table.BulkOperation>();
            for (int i= 0; i<items.size(); ++i) {
                status = (ItemStatus)items.elementAt(i);
                key = status.getKey();
                id = Long.parseLong(key);

                itemStatus = status.getStatus();

                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "setItemStatus " + key + "," + itemStatus);
                }

                // A status that isSuccess rejects, or one equal to 3, leaves the row untouched, so
                // it stays dirty and is picked up again by the next incremental computation.
                if (!this.isSuccess(itemStatus) || itemStatus == 3) {
                    // Nothing has to be done here - the item is still dirty
                } else {
                    // In a refresh to Client sync we can have an item that should not
                    // exist and that should be deleted
                    if (deletedItems != null && deletedItems.contains(key)) {
                        MediaMetadataUtils.removeFromDigitalLife(id, metadata, excludedMetadata);
                    } else {
                        int indexOfSynchronized = metadata.getColIndexOrThrow("synchronized");
                        int indexOfDirty = metadata.getColIndexOrThrow("dirty");

                        // The tuple is keyed by the row id and carries only the two flag fields
                        // set below, queued as an UPDATE.
                        Tuple newTuple = metadata.createNewRow(id);

                        newTuple.setField(indexOfSynchronized, 1L);
                        newTuple.setField(indexOfDirty, 0L);

                        operations.addElement(metadata.new BulkOperation(Table.BulkOperation.UPDATE, newTuple));
                    }
                }
            }

            // Runs even when no operation was queued.
            metadata.bulkOperations(operations);

        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot set item status", e);
            throw new TrackerException(e.getMessage());
        } finally {
            try {
                metadata.close();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot close metadata table", e);
                throw new TrackerException(e.getMessage());
            }
        }
    }

    /**
     * Only status 0 counts as success; being protected, subclasses can widen this check.
     */
    protected boolean isSuccess(int status) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "isSuccess " + status);
        }

        return (status == 0);
    }

    /**
     * reset wipes the metadata table; a failure in open or reset is reported through toString, but
     * a failure while closing replaces it.
     */
    public void empty() throws TrackerException {
        try {
            metadata.open();
            metadata.reset();
        } catch (IOException e1) {
            Log.error(TAG_LOG, "Cannot reset metadata table", e1);
            throw new TrackerException(e1.toString());
        } finally {
            try {
                metadata.close();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot close metadata table", e);
                throw new TrackerException(e.getMessage());
            }
        }
    }

    /**
     * A key that is not a long is rethrown as a TrackerException, which the outer catch wraps
     * again into another TrackerException.
     */
    public boolean removeItem(SyncItem item) throws TrackerException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "removeItem state: " + item.getState() + ", key: " + item.getKey());
        }
        // New and updated items are marked as synchronized and not dirty,
        // deleted items are removed
        boolean retVal = true;
        try {
            metadata.open();
            long id = 0;
            try {
                id = Long.parseLong(item.getKey());
            } catch (Exception e) {
                Log.error(TAG_LOG, "Item key is not a long number as expected", e);
                throw new TrackerException(e.toString());
            }
            // States 'N' and 'U' share the flag update, 'D' removes the row through
            // MediaMetadataUtils, and any other state returns false without changing the table.
            switch (item.getState()) {
                case 'N':
                case 'U':
                    // Set the synchronized flag and clear the dirty flag
                    int indexOfSynchronized = metadata.getColIndexOrThrow("synchronized");
                    int indexOfDirty = metadata.getColIndexOrThrow("dirty");

                    Tuple newTuple = metadata.createNewRow(id);

                    newTuple.setField(indexOfSynchronized, 1L);
                    newTuple.setField(indexOfDirty, 0L);

                    // Written with a single update call, unlike the batched writes in
                    // setItemsStatus.
                    metadata.update(newTuple);
                    break;
                case 'D':
                    // Remove the deleted item from the metadata
                    MediaMetadataUtils.removeFromDigitalLife(id, metadata, excludedMetadata);
                    break;
                default:
                    retVal = false;
                    break;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot remove item", e);
            throw new TrackerException(e.toString());
        } finally {
            try {
                metadata.close();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot close metadata table", e);
                throw new TrackerException(e.getMessage());
            }
        }
        return retVal;
    }

    /**
    * Removes the rows of items that were deleted locally.
    * Synchronize dirty columns with the synchronized columns
    */
    public void reset() throws TrackerException {
        // Works in two passes: rows matched on the deleted column are deleted by key, then rows
        // matched on the dirty column get dirty 0 and synchronized 1. Deleting first means a row
        // that is both deleted and dirty is removed rather than marked synchronized.
        try {
            metadata.open();
            int indexOfDirtyColumns = metadata.getColIndexOrThrow("dirty");
            int indexOfDeletedColumns = metadata.getColIndexOrThrow("deleted");
            int indexOfSynchronized = metadata.getColIndexOrThrow("synchronized");

            QueryFilter qFilter = metadata.createQueryFilter();
            qFilter.addValueFilter(indexOfDeletedColumns, false, 0, 1);
            qFilter.setProjection(new String[]
                                            {"id",
                                            "dirty",
                                            "deleted",
                                            "synchronized"});

            QueryResult qResult = metadata.query(qFilter);

            // Each cursor is closed in its own finally before qResult is reused for the second
            // query.
            try {
                while (qResult.hasMoreElements()) {
                    Tuple tuple = qResult.nextElement();
                    metadata.delete(tuple.getKey());
                }
            } finally {
                qResult.close();
            }

            qFilter = metadata.createQueryFilter();
            qFilter.addValueFilter(indexOfDirtyColumns, false, 0, 1);
            qFilter.setProjection(new String[]
                                            {"id",
                                            "dirty",
                                            "deleted",
                                            "synchronized"});
            qResult = metadata.query(qFilter);

            try {
                while (qResult.hasMoreElements()) {
                    Tuple tuple = qResult.nextElement();
                    tuple.setField(indexOfDirtyColumns, 0L);
                    tuple.setField(indexOfSynchronized, 1L);
                    metadata.update(tuple);
                }
            } finally {
                qResult.close();
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot reset tracker", e);
            throw new TrackerException(e.toString());
        } finally {
            try {
                metadata.close();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot close metadata table", e);
                throw new TrackerException(e.getMessage());
            }
        }
    }

    public boolean supportsResume() {
        // Media tracker does support resume
        return true;
    }

    /**
     * Reports a change only for dirty rows whose upload_content_status is ITEM_PARTIALLY_UPLOADED
     * or, in a second query, ITEM_UPLOAD_PENDING. Any IOException yields false instead of an
     * exception, and a failure closing the table is only logged.
     */
    public boolean hasChanges() {
        boolean hasChanges = false;

        try {
            metadata.open();
            QueryResult qResult = null;
            int indexOfDirtyColumns = metadata.getColIndexOrThrow("dirty");
            int indexOfUploadStatusColumns = metadata.getColIndexOrThrow("upload_content_status");

            QueryFilter qFilter = metadata.createQueryFilter();
            qFilter.addValueFilter(indexOfDirtyColumns, false, 0, 1);
            qFilter.addValueFilter(indexOfUploadStatusColumns, false, 0, MediaMetadata.ITEM_PARTIALLY_UPLOADED);
            qFilter.setProjection(new String[]
                                            {"id",
                                            "dirty",
                                            "upload_content_status"});

            try {
                qResult = metadata.query(qFilter);

                hasChanges = qResult.hasMoreElements();
                if (hasChanges) {
                    // Returning here still runs the inner finally, which closes this cursor, and
                    // the outer one, which closes the table.
                    return hasChanges;
                }
            } finally {
                if (qResult != null) {
                    qResult.close();
                }
            }

            qFilter = metadata.createQueryFilter();
            qFilter.addValueFilter(indexOfDirtyColumns, false, 0, 1);
            qFilter.addValueFilter(indexOfUploadStatusColumns, false, 0, MediaMetadata.ITEM_UPLOAD_PENDING);
            qFilter.setProjection(new String[]
                                            {"id",
                                            "dirty",
                                            "upload_content_status"});
            qResult = metadata.query(qFilter);
            hasChanges = qResult.hasMoreElements();

            qResult.close();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot retrieve changes", e);
            return false;
        } finally {
            try {
                metadata.close();
            } catch (IOException e) {
                Log.error(TAG_LOG, "Cannot close metadata table", e);
            }
        }
        return hasChanges;
    }

    /**
     * Items are never filtered.
     */
    public boolean filterItem(String key, boolean fromLocalClient) {
        return false;
    }

}
