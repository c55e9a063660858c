/*
 * Adds a text column to the labels table inside a transaction, then triggers a face label refetch
 * so that column gets its values. Any failure before the refetch returns false, which leaves the
 * upgrade pending, and the refetch runs only after the column was added.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Labels;
import com.gallavio.storage.SQLTable;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Adds the cover boundary column to the labels table, then fetches the face labels again so the
 * column gets its values.
 */
class AddLabelCoverBoundaryColumnAndForceFaceRefetchUpgrader implements EasyUpgrader {

    private static final String TAG_LOG = "AddLabelCoverBoundaryColumnAndForceFaceRefetchUpgrader";

    @Override
    public boolean upgrade() {
        SQLTable table = (SQLTable) Controller.getInstance().getLabels().getTable();
        try {
            table.open();
            // setTransactionSuccessful is reached only when addColumn did not throw, so the
            // transaction is marked successful only once the column exists.
            table.beginTransaction();
            try {
                table.addColumn(Labels.LABEL_COVER_BOUNDARY, "text");
                table.setTransactionSuccessful();
            } finally {
                // An IOException from ending the transaction is dropped here and does not turn the
                // upgrade into a failure.
                try { table.endTransaction(); } catch (IOException e) {}
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error adding '" + Labels.LABEL_COVER_BOUNDARY + "' column", e);
            // False keeps the upgrade pending, so the refetch is skipped and the whole step is
            // tried again at the next start.
            return false;
        }
        new TriggerFaceLabelRefetch().upgrade();
        return true;
    }
}
