/*
 * Adds the uploaded date column to the family items table only when it is missing, so running it
 * again, as FixAddUploadedColumnToFamilyUpgrader does, adds nothing twice. Any exception, from
 * finding the table to adding the column, returns false and keeps the upgrade pending.
 */
package com.gallavio.client.upgrade.easy;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.storage.SQLTable;
import com.gallavio.util.Log;

/**
 * Adds the "uploaded" date column, which the media metadata got in version 10, to the family
 * items table.
 */
class AddUploadedColumnToFamilyUpgrader implements EasyUpgrader {

    private static final String TAG_LOG = "AddUploadedColumnToFamilyUpgrader";

    @Override
    public boolean upgrade() {
        try {
            SQLTable familyTable = getFamilyTable();
            familyTable.open();
            try {
                // The check makes a repeated run harmless: an existing column is left as it is and
                // the result is still true.
                if (!hasUploadedColumn(familyTable)) {
                    familyTable.addColumn(MediaMetadata.METADATA_UPLOADED_DATE, "long");
                }
            } finally {
                // Closed in finally so the table is released when addColumn throws as well.
                familyTable.close();
            }
            return true;
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error upgrading", e);
            return false;
        }
    }

    /**
     * Overridable: this chain of calls is the only place the family table is looked up.
     */
    protected SQLTable getFamilyTable() {
        return Controller.getInstance().getRefreshablePluginManager().getFamilyPlugin()
                .getFamilyItemsMetadata().getMetadataTable();
    }

    /**
     * Presence is detected by getColIndexOrThrow throwing; any exception, not only an unknown
     * column, counts as missing.
     */
    protected boolean hasUploadedColumn(SQLTable table) {
        try {
            table.getColIndexOrThrow(MediaMetadata.METADATA_UPLOADED_DATE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
