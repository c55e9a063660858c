/*
 * Reads collaborative labels from the local label tables, and switches a label's collaborative
 * flag on the server and in the local database. Reading runs one query across the labels table and
 * the membership table, using a selection built by Labels. Setting the flag calls the server first
 * and only then updates the Label object and its stored row. A server failure therefore leaves
 * local state unchanged, and the exception is rethrown to the caller.
 */
package com.gallavio.client.source;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.sapisync.sapi.ILabelSapiManager;
import com.gallavio.sapisync.sapi.LabelSapiManager;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

public class CollaborativeLabelsManager implements ICollaborativeLabelsManager {

    private static String TAG_LOG = "CollaborativeLabelsManager";
    private Labels labels;

    private ILabelSapiManager labelSapiManager;

    public static CollaborativeLabelsManager getNewInstance() {
        return new CollaborativeLabelsManager(Controller.getInstance().getLabels(), LabelSapiManager.createNew());
    }

    public CollaborativeLabelsManager(Labels labels, ILabelSapiManager labelSapiManager) {
        this.labels = labels;
        this.labelSapiManager = labelSapiManager;
    }

    /**
     * Depends on the server capability list, not on local data.
     */
    public static boolean isCollaborativeLabelEnabled() {
        return FeaturesHelper.isFeatureSupported(ServerCaps.Feature.COLLABORATIVE_LABEL);
    }

    @Override
    public QueryResult getCollaborativeLabels(String field, boolean asc) {
        // Stays null if anything throws, so callers must handle a null result as well as an empty
        // one.
        QueryResult qr = null;

        Log.debug(TAG_LOG, () -> "Loading the collaborative labels from DB");

        try {
            Table table = labels.getTable();
            Table labelsMemberShipTable = labels.getLabelsMemberShipTable();
            final String tableName = table.getName();
            String selection = labels.createSelectionForCollaborativeLabels();

            String sortOrder = null;

            // Get the collaborative labels
            table.open();
            labelsMemberShipTable.open();

            // With a null field the query gets no sort order and rows come back in default order.
            if (field != null) {
                sortOrder = Labels.computeSortOrder(tableName, field, asc);
            }

            // Both table names are listed in the from argument, so the selection from Labels is
            // what links the two tables. The membership table's label_id column is passed as a
            // further query argument.
            qr = table.query(null, null, selection, null,
                    tableName + ", " + labelsMemberShipTable.getName(),
                    labelsMemberShipTable.getName() + ".label_id", null,
                    sortOrder, null, true);

        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error reading the collaborative labels from DB", e);
        }

        return qr;
    }

    @Override
    public void setLabelCollaboration(Label label, boolean isCollaborative) throws Exception {
        try {
            Log.debug(TAG_LOG, () -> String.format("Settings collaborative flag for label with guid %s, new value %s",
                    label.getGuid(), String.valueOf(isCollaborative)));
            // The server call comes first. If it throws, neither the Label object nor the database
            // row is touched.
            labelSapiManager.setLabelCollaboration(label.getGuid(), isCollaborative);

            Log.debug(TAG_LOG, () -> "SAPI called with success. Going to update the DB");

            label.setIsCollaborative(isCollaborative);

            // Update the DB
            Table table = labels.getTable();
            // The row is looked up again by local id instead of being built from the Label object,
            // so the other stored columns are kept.
            Tuple labelItem = labels.getLabelWithLabelId(label.getId());

            int collaborativeColIndex = labelItem.getColIndexOrThrow("collaborative");
            // The flag is stored as 1 or 0 in a long column.
            labelItem.setField(collaborativeColIndex, (isCollaborative) ? 1L : 0L);

            MediaMetadataUtils.updateItem(labelItem, table);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error setting label collaboration for label: " + label.getGuid(), e);
            // Rethrown after logging, so callers see both server and database failures.
            throw e;
        }
    }
}
