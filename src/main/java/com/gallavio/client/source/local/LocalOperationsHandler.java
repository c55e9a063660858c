package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

/**
 * Applies a change of a local file to the metadata of a source: a file already known (or a twin
 * of a known item) is updated, a new file is added to the items (backed up) when the digital life
 * constraint allows it, otherwise to the excluded items when that constraint allows it.
 *
 * Result codes: 1 added to digital life, 2 updated in digital life, 5 imported from excluded
 * items, 6 added to excluded items, 7 updated in excluded items, -1 excluded item untouched,
 * -2 digital life item untouched, -3 not allowed, -4 not found.
 */
public class LocalOperationsHandler extends BaseUpdateOperationHandler {

    private static final String TAG_LOG = LocalOperationsHandler.class.getSimpleName();

    private final ImportOperationHandler importOperationHandler;

    public LocalOperationsHandler(MediaMetadata mediaMetadata,
                                  LocalItemMetadataFiller localItemMetadataFiller,
                                  LocalTwinDetectionPolicy localTwinDetectionPolicy,
                                  LocalUpdateDetectionPolicy localUpdateDetectionPolicy,
                                  DigitalLifeConstraint digitalLifeConstraint,
                                  ExcludedItemsConstraint excludedItemsConstraint) {
        super(mediaMetadata, localItemMetadataFiller, localTwinDetectionPolicy,
                localUpdateDetectionPolicy, digitalLifeConstraint, excludedItemsConstraint);
        importOperationHandler = new ImportOperationHandler(mediaMetadata, localTwinDetectionPolicy,
                digitalLifeConstraint);
    }

    /**
     * Updates the row of the file if there is one (or of its twin), otherwise adds the file.
     */
    public int handleAddOrUpdateOperation(File file) {
        Log.debug(TAG_LOG, () -> "Handling add or update operation for file: " + file.getPath());
        int result = handleUpdateOperation(file, file);
        if (result != -4) {
            return result;
        }
        return handleAddOperation(file);
    }

    /**
     * The file was edited in place (or saved from one path to another).
     */
    public int handleEditOperation(File originalFile, File editedFile) {
        Log.debug(TAG_LOG, () -> "Handling edit operation for file: " + editedFile.getPath());
        return handleUpdateOperation(originalFile, editedFile);
    }

    /**
     * The file was renamed or moved: its row follows it to the new path.
     */
    public int handleRenameOperation(File oldFile, File newFile) {
        Log.debug(TAG_LOG, () -> "Handling rename operation from " + oldFile.getPath()
                + " to " + newFile.getPath());
        return handleUpdateOperation(oldFile, newFile);
    }

    /**
     * Moves the row of the file from the excluded items to the items.
     */
    public int handleImportOperation(File file) {
        return importOperationHandler.handleOperation(file);
    }

    private int handleAddOperation(File file) {
        if (isItemAllowedOnDigitalLife(file, false)) {
            addItem(file, getMetadataTable(), true);
            Log.debug(TAG_LOG, () -> "Item added to digital life");
            return 1;
        } else if (isItemAllowedOnExcludedItems(file, false)) {
            addItem(file, getExcludedMetadataTable(), false);
            Log.debug(TAG_LOG, () -> "Item added to excluded items");
            return 6;
        }
        return itemNotAllowed();
    }

    private void addItem(File file, Table table, boolean digitalLife) {
        Tuple item = table.createNewRow();
        LocalItemMetadataFiller.MetadataCommittedCallback cb =
                localItemMetadataFiller.fillItemWithMetadata(item, file, true, true);
        MediaMetadataUtils.addItem(item, table);
        if (cb != null) {
            cb.metadataCommitted(item, table, digitalLife, true);
        }
    }

    public static String toString(int result) {
        switch (result) {
            case 1:
                return "ADDED_TO_DIGITAL_LIFE";
            case 2:
                return "UPDATED_IN_DIGITAL_LIFE";
            case 5:
                return "IMPORTED_TO_DIGITAL_LIFE";
            case 6:
                return "ADDED_TO_EXCLUDED_ITEMS";
            case 7:
                return "UPDATED_IN_EXCLUDED_ITEMS";
            case -1:
                return "EXCLUDED_ITEM_UNTOUCHED";
            case -2:
                return "DIGITAL_LIFE_ITEM_UNTOUCHED";
            case -3:
                return "ITEM_NOT_ALLOWED";
            case -4:
                return "ITEM_NOT_FOUND";
            default:
                return "UNKNOWN(" + result + ")";
        }
    }
}
