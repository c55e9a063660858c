/*
 * Decides what happens to a local file being imported by finding its tuple in the excluded
 * metadata table and moving that tuple into the main metadata table. The lookup tries a direct
 * match first and falls back to a twin match. Only then is the optional digital-life constraint
 * asked. handleOperation returns an int code: 5 when the move happened, -3 when the constraint
 * refused, and -4 when no excluded tuple was found.
 */
package com.gallavio.client.source.local;

import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.File;

public class ImportOperationHandler extends BaseOperationHandler {

    private static final String TAG_LOG = "ImportOperationHandler";

    /**
     * Optional; when null, every item is allowed (see isItemAllowedOnDigitalLife).
     */
    private DigitalLifeConstraint digitalLifeConstraint;

    public ImportOperationHandler(MediaMetadata metadata, LocalTwinDetectionPolicy twinDetectionPolicy,
                                  DigitalLifeConstraint digitalLifeConstraint) {
        super(metadata, twinDetectionPolicy);
        this.digitalLifeConstraint = digitalLifeConstraint;
    }

    public int handleOperation(File fileToImport) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Handling import operation for file: " + fileToImport.getPath());
        }

        // The direct lookup runs first, and the twin lookup only runs when it finds nothing, so a
        // direct match always wins.
        Tuple excludedItem = findItemFromExcludedMetadata(fileToImport);
        if (excludedItem == null) {
            excludedItem = findTwinFromExcludedMetadata(fileToImport);
        }

        if (excludedItem != null) {
            try {

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Importing item to digital life");
                }
                importToDigitalLife(fileToImport, excludedItem);

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item imported to digital life");
                }
                return 5;

            } catch (ItemNotAllowedException e) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Item not allowed");
                }
                // The excluded tuple stays where it was, because the refusal is thrown before any
                // move.
                return -3;
            }
        } else {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item not found");
            }
            return -4;
        }
    }

    private boolean isItemAllowedOnDigitalLife(File file, boolean createdNewTuple) {
        if (digitalLifeConstraint != null) {
            return digitalLifeConstraint.allowsItem(file, createdNewTuple);
        }
        return true;
    }

    private void importToDigitalLife(File file, Tuple excludedItem)
            throws ItemNotAllowedException {
        // False is passed for createdNewTuple because this path moves an existing tuple rather
        // than creating one.
        if(isItemAllowedOnDigitalLife(file, false)) {
            MediaMetadataUtils.moveItem(excludedItem, getExcludedMetadataTable(), getMetadataTable());
        } else {
            throw new ItemNotAllowedException();
        }
    }
}
