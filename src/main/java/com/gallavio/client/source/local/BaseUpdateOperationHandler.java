/*
 * Applies a changed local file to the stored media metadata and reports the outcome as an int
 * code: 2 for a main-table row updated, 7 for an excluded row updated, -2 and -1 for those rows
 * left untouched, -3 for not allowed, -4 for not found. The two-file form searches four places in
 * a fixed order: own row in the main table, own row in the excluded table, twin in the main table,
 * twin in the excluded table. It updates the first hit with the destination file's data. A row is
 * rewritten only when the update detection policy reports a content or metadata change and the
 * matching constraint allows the file. A twin found with no change is re-linked to the local file
 * instead.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

public class BaseUpdateOperationHandler extends BaseOperationHandler {

    private static final String TAG_LOG = BaseUpdateOperationHandler.class.getSimpleName();

    /**
     * These collaborators may be null. A null constraint allows every file, and a null update
     * policy reports no change.
     */
    protected LocalItemMetadataFiller localItemMetadataFiller;
    protected LocalUpdateDetectionPolicy localUpdateDetectionPolicy;
    protected DigitalLifeConstraint digitalLifeConstraint;
    protected ExcludedItemsConstraint excludedItemsConstraint;


    public BaseUpdateOperationHandler(MediaMetadata mediaMetadata,
                                      LocalItemMetadataFiller localItemMetadataFiller,
                                      LocalTwinDetectionPolicy localTwinDetectionPolicy,
                                      LocalUpdateDetectionPolicy localUpdateDetectionPolicy,
                                      DigitalLifeConstraint digitalLifeConstraint,
                                      ExcludedItemsConstraint excludedItemsConstraint) {
        super(mediaMetadata, localTwinDetectionPolicy);
        this.localItemMetadataFiller = localItemMetadataFiller;
        this.localUpdateDetectionPolicy = localUpdateDetectionPolicy;
        this.digitalLifeConstraint = digitalLifeConstraint;
        this.excludedItemsConstraint = excludedItemsConstraint;
    }

    /**
     * Side-effect function! updates or excludes the item's data in the metadata table
     */
    protected int handleUpdateOperation(Tuple keyItem, File localFile) {

        // The caller has already found the row. A null row gives -4 without any lookup.
        if (keyItem != null) {
            return handleUpdateOperationWithTuple(localFile, keyItem);
        } else {
            return itemNotFound();
        }
    }

    /**
     * The path of the old file drives every lookup, while the destination file supplies the new
     * data.
     */
    protected int handleUpdateOperation(File localFileToUpdate, File destinationFile) {

        // The lambda defers building the path string until debug logging asks for it.
        Log.debug(TAG_LOG, () -> "Handling update operation" +
                " fromFile=" + localFileToUpdate.getPath() +
                " toFile=" + destinationFile.getPath());

        // Own-row matches are tried in both tables before any twin lookup, so a twin is used only
        // when the file has no row of its own.
        Tuple item = findItemFromMetadata(localFileToUpdate);
        if (item != null) {
            return handleUpdateOperationWithTuple(destinationFile, item);
        }

        item = findItemFromExcludedMetadata(localFileToUpdate);
        if (item != null) {
            try {
                // isTwin is false, so an unchanged excluded row is left as it is and gives -1.
                boolean updated = updateToExcludedItems(destinationFile, item, false);
                if (updated) {
                    return itemUpdatedToExcludedItems();
                } else {
                    return excludedItemUntouched();
                }
            } catch (ItemNotAllowedException e) {
                return itemNotAllowed();
            }
        }

        Tuple twin = findTwinFromMetadata(localFileToUpdate);
        if (twin != null) {
            try {
                // isTwin is true, so an unchanged twin is restored to this local file and still
                // reports 2.
                boolean updated = updateToDigitalLife(destinationFile, twin, true);
                if (updated) {
                    return itemUpdatedToDigitalLife();
                } else {
                    return digitalLifeItemUntouched();
                }
            } catch (ItemNotAllowedException e) {
                return itemNotAllowed();
            }
        }

        twin = findTwinFromExcludedMetadata(localFileToUpdate);
        if (twin != null) {
            try {
                boolean updated = updateToExcludedItems(destinationFile, twin, true);
                if (updated) {
                    return itemUpdatedToExcludedItems();
                } else {
                    return excludedItemUntouched();
                }
            } catch (ItemNotAllowedException e) {
                return itemNotAllowed();
            }
        }
        
        return itemNotFound();
    }

    /**
     * Main-table rows for which isOneMediaHubItem is false are detached via
     * excludeMetadataFromTuple rather than updated. Both that branch and an unchanged row report
     * -2.
     */
    private int handleUpdateOperationWithTuple(File file, Tuple item) {
        try {
            if (!MediaMetadataUtils.isOneMediaHubItem(item)) {
                return excludeMetadataFromTuple(item);
            } else {
                boolean updated = updateToDigitalLife(file, item, false);
                if (updated) {
                    return itemUpdatedToDigitalLife();
                } else {
                    return digitalLifeItemUntouched();
                }
            }
        } catch (ItemNotAllowedException e) {
            return itemNotAllowed();
        }
    }

    /**
     * Empties item_path and native_folder_name and writes the row back to the main table. The row
     * stays but no longer points to a local file.
     */
    protected int excludeMetadataFromTuple(Tuple item) {
        final Table metadata = getMetadataTable();
        item.setField(item.getColIndexOrThrow("item_path"), "");
        item.setField(item.getColIndexOrThrow("native_folder_name"), "");
        MediaMetadataUtils.updateItem(item, metadata);
        return digitalLifeItemUntouched();
    }

    /**
     * Passing digitalLife true makes updateItem check digitalLifeConstraint. updateToExcludedItems
     * passes false and checks excludedItemsConstraint.
     */
    protected final boolean updateToDigitalLife(File file, Tuple keyItem, boolean isTwin) throws ItemNotAllowedException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating item to digital life");
        }
        final Table metadata = getMetadataTable();
        return updateItem(file, keyItem, metadata, true, isTwin);
    }

    protected final boolean updateToExcludedItems(File file, Tuple keyItem, boolean isTwin) throws ItemNotAllowedException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating item to excluded items");
        }
        final Table metadata = getExcludedMetadataTable();
        return updateItem(file, keyItem, metadata, false, isTwin);
    }

    /**
     * @param digitalLife - if true this is performed in digital life context, otherwise excluded
     *                    items context
     */
    protected boolean isItemAllowed(File file, boolean isUpdate, boolean digitalLife) {
        // Every update path in this class passes isUpdate as true.
        if (digitalLife) {
            return isItemAllowedOnDigitalLife(file, isUpdate);
        } else {
            return isItemAllowedOnExcludedItems(file, isUpdate);
        }
    }

    boolean isItemAllowedOnDigitalLife(File file, boolean isUpdate) {
        return digitalLifeConstraint != null
                ? digitalLifeConstraint.allowsItem(file, isUpdate)
                : true;
    }

    boolean isItemAllowedOnExcludedItems(File file, boolean isUpdate) {
        return excludedItemsConstraint != null
                ? excludedItemsConstraint.allowsItem(file, isUpdate)
                : true;
    }

    private boolean isFileContentUpdated(File file, Tuple item) {
        // With no update policy both checks return false, so a non-twin row is never rewritten and
        // a twin is always restored.
        if (localUpdateDetectionPolicy != null) {
            return localUpdateDetectionPolicy.isFileContentUpdated(file, item);
        } else {
            return false;
        }
    }

    private boolean isFileMetadataUpdated(File file, Tuple item) {
        if (localUpdateDetectionPolicy != null) {
            return localUpdateDetectionPolicy.isFileMetadataUpdated(file, item);
        } else {
            return false;
        }
    }

    private boolean updateItem(File file, Tuple item, Table metadataTable, boolean digitalLife,
                               boolean isTwin) throws ItemNotAllowedException {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Updating item");
        }

        // Both checks compare the file against the stored row before anything is written.
        boolean fileContentUpdated = isFileContentUpdated(file, item);
        boolean fileMetadataUpdated = isFileMetadataUpdated(file, item);

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "File content updated: " + fileContentUpdated);
            Log.debug(TAG_LOG, "File metadata updated: " + fileMetadataUpdated);
        }

        // If neither content nor metadata are updated and the local item was detected as twin,
        // we resolve the conflict re-linking this twin to this item
        if (!fileContentUpdated && !fileMetadataUpdated) {
            if (isTwin) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The item is not actually updated, but is a twin. " +
                            "Restoring to local item.");
                }
                // Restores the row inside the same table it was found in. It returns true, so the
                // caller reports 2 or 7 and the constraint check below is skipped.
                MediaMetadataUtils.restoreItemToLocal(item, file, metadataTable);
                return true;
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "The item is not actually updated. Ignoring it");
                }
                return false;
            }
        }


        // The constraint is checked only when something changed, so unchanged items never raise
        // ItemNotAllowedException.
        if (!isItemAllowed(file, true, digitalLife)) {
            throw new ItemNotAllowedException();
        }

        // Update metadata with new file data

        // get a new item; update it with file contents and current values
        Tuple updatedItem = metadataTable.createNewRow(item.getKey());
        // A fresh row with the old key is filled from the file, so the write carries only the
        // filler's fields under that key. The filler may return a callback to run after the
        // commit.
        final LocalItemMetadataFiller.MetadataCommittedCallback cb =
                localItemMetadataFiller.fillItemWithMetadata(
                        updatedItem, file, false, fileContentUpdated);
        // The row is written before the callback runs, so the callback sees the committed row
        // together with the table and context flags.
        MediaMetadataUtils.updateItem(updatedItem, metadataTable);

        if (cb != null) {
            cb.metadataCommitted(updatedItem, metadataTable, digitalLife, fileContentUpdated);
        }

        return true;
    }

    /**
     * Success and untouched codes differ by table: 2 and -2 belong to the main table, 7 and -1 to
     * the excluded table.
     */
    private int itemUpdatedToDigitalLife() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item updated to digital life");
        }
        return 2;
    }

    private int itemUpdatedToExcludedItems() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Item updated to excluded items");
        }
        return 7;
    }

    private int digitalLifeItemUntouched() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Digital life item untouched");
        }
        return -2;
    }

    private int excludedItemUntouched() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Excluded item untouched");
        }
        return -1;
    }

}
