/*
 * Background task that adds a set of local media items to a label on the server and mirrors the
 * change in the local label tables. run() picks the path: a label without a guid is created
 * remotely with the items, otherwise the items are added to the existing remote label; both
 * translate local ids to guids through the plugin's metadata table. On success the local
 * membership rows and label count are updated; failures are recorded in hadErrors and
 * lastErrorCode. The scheduler then calls getNextSuggestedRescheduleTime, which retries only
 * network errors and otherwise sends the success or failure notification.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class AddToLabelTask extends BasicTask {

    private static final String TAG_LOG = AddToLabelTask.class.getSimpleName();

    /*
     * Error detail codes
     */
    public static final int ERROR_CODE_NONE = -1;
    /**
     * GENERIC is set when the server rejects the request; NETWORK is set for IOException and is
     * the only code that allows a reschedule.
     */
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

    /**
     * Local ids of the items to add; copied from the constructor list and converted to guids when
     * the requests and membership rows are built.
     */
    private Vector<Long> itemsIds;
    private final Label label;
    private RefreshablePlugin refreshablePlugin;
    /**
     * Reset at the start of each run; read by the notification and reschedule logic after the run
     * ends.
     */
    private boolean hadErrors;
    /**
     * Stays ERROR_CODE_NONE when a non-IO exception escapes run, so the failure notification then
     * falls back to the generic detail text.
     */
    private int lastErrorCode;
    private Configuration configuration;
    private Localization localization;
    private RescheduleStrategyProvider rescheduleStrategyProvider;
    private Labels labels;
    private Table labelsMembershipTable;
    private Table labelsTable;
    /**
     * Fixed at construction from whether the label had a guid; it stays true after a new label
     * receives its server guid, so failure notifications keep using the create-label texts.
     */
    private boolean isNewLabel;

    public AddToLabelTask(
            List<Long> ids,
            Label label,
            RefreshablePlugin plugin,
            Controller controller) {

        this.itemsIds = new Vector<Long>(ids);
        this.label = label;
        this.refreshablePlugin = plugin;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
        this.labels = controller.getLabels();
        this.labelsMembershipTable = labels.getLabelsMemberShipTable();
        this.labelsTable = labels.getTable();
        this.isNewLabel = label.getGuid() == null;
    }

    @Override
    public void run() {
        // Both values are reset so a rerun of the same task object starts clean.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;

        try {
             if(!isNewLabel) {
                 addItemsToRemoteLabel();
             } else {
                 addItemsToNewRemoteLabel();
             }
        } catch(Exception ex) {
            // Exceptions escaping either path mark the run as failed; only IOException is
            // classified as a network error, which makes it eligible for retry.
            hadErrors = true;
            if(ex instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        }
    }

    /**
     * Posts {"data": {"labelid": guid, "items": [guids]}} to the label add-item API. Only a
     * response carrying an "error" key counts as failure; otherwise the membership rows and label
     * count are updated locally.
     */
    private void addItemsToRemoteLabel() throws Exception {
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("labelid", label.getGuid());
        JSONArray itemsJSONArray = new JSONArray();

        List<String> itemsGuids = MediaMetadataUtils.getGuidsFromLuids(itemsIds, refreshablePlugin.getMetadataTable());
        for (String guid : itemsGuids) {
            itemsJSONArray.put(guid);
        }

        data.put("items", itemsJSONArray);
        root.put("data", data);

        JSONObject response = createSapiHandler().query("label", "add-item", null, null, root, "POST");
        if(response != null && response.has("error")) {
            addToLabelFailed(null);
        } else {
            addItemsToLocalLabel();
            updateLabelCount();
        }
    }

    /**
     * Posts the label name and item guids to the label save API, which creates the label. The
     * server's labelid becomes the label's guid and a non-zero coverid its cover, before the local
     * row is written.
     */
    private void addItemsToNewRemoteLabel() throws Exception {
        JSONObject root = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("name", label.getName());
        JSONArray itemsJSONArray = new JSONArray();

        List<String> itemsGuids = MediaMetadataUtils.getGuidsFromLuids(itemsIds, refreshablePlugin.getMetadataTable());
        for (String guid : itemsGuids) {
            itemsJSONArray.put(guid);
        }
        data.put("items", itemsJSONArray);
        root.put("data", data);

        JSONObject response = createSapiHandler().query("label", "save", null, null, root, "POST");

        if(response != null && response.has("data")) {

            JSONObject data1 = response.getJSONObject("data");
            String labelGuid = data1.optString("labelid");
            // optLong yields 0 when coverid is absent, so the 0 check below keeps the label's
            // current cover in that case.
            Long coverId = data1.optLong("coverid");

            if(labelGuid != null) {
                label.setGuid(labelGuid);
                if(coverId != 0) {
                    label.setCoverId(coverId);
                }
                // label not existing locally add it
                if(!doesLabelExist(label)) {
                    // Order matters: the insert assigns label.getId(), which the membership rows
                    // and count update that follow depend on.
                    addNewLocalLabel();
                    addItemsToLocalLabel();
                    updateLabelCount();
                }

            } else {
                addToLabelFailed(null);
            }
        } else {
            addToLabelFailed(null);
        }
    }

    /**
     * Protected so a subclass can supply a different API handler; a new one is built per request
     * from the configuration and its credentials provider.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(this.configuration, this.configuration.getCredentialsProvider());
    }


    /**
     * Records a failure; with a null exception, as every call in this class passes, the code
     * becomes ERROR_CODE_GENERIC.
     */
    private void addToLabelFailed(Exception ex) {

        if(ex != null) {
            Log.error(TAG_LOG, "Failed to add items to label: " + label.getName(), ex);
        } else {
            Log.error(TAG_LOG, "Failed to add items to label: " + label.getName());
        }

        hadErrors = true;
        if(ex instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    /**
     * Matches on the guid column of the labels table; a null or empty guid is reported as not
     * existing.
     */
    private boolean doesLabelExist(Label label) {
        if(StringUtil.isNotNullNorEmpty(label.getGuid())) {
            return MediaMetadataUtils.findItemWithValue("guid", label.getGuid(), labelsTable) != null;
        } else {
            return false;
        }
    }

    /**
     * Inserts a label row from the label's fields with set_id -1, dirty, synchronized, deleted and
     * suggested all 0, and the plugin's label type. Errors are logged, not rethrown, so they do
     * not set hadErrors.
     */
    private void addNewLocalLabel() {

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding new local label: " + label);
        }

        try {
            labelsTable.open();
            Tuple tuple = labelsTable.createNewRow();
            tuple.setField(tuple.getColIndexOrThrow("name"), label.getName());
            tuple.setField(tuple.getColIndexOrThrow("guid"), label.getGuid());
            tuple.setField(tuple.getColIndexOrThrow("set_id"), (long) -1);
            tuple.setField(tuple.getColIndexOrThrow("cover_id"), label.getCoverId());
            if(label.getOrigin() != null) {
                tuple.setField(tuple.getColIndexOrThrow("origin"), label.getOrigin());
            } else {
                // Labels without an origin are stored with the DEFAULT origin name.
                tuple.setField(tuple.getColIndexOrThrow("origin"), Labels.Origin.DEFAULT.toString());
            }
            tuple.setField(tuple.getColIndexOrThrow("dirty"), (long) 0);
            tuple.setField(tuple.getColIndexOrThrow("synchronized"), (long) 0);
            tuple.setField(tuple.getColIndexOrThrow("deleted"), (long) 0);
            tuple.setField(tuple.getColIndexOrThrow("suggested"), (long) 0);
            tuple.setField(tuple.getColIndexOrThrow("type"), refreshablePlugin.getLabelType());

            labelsTable.insert(tuple);
            // The generated key becomes the label's local id.
            label.setId((Long) tuple.getKey());

        } catch(Exception ex) {
            Log.error(TAG_LOG,"Failed add new label", ex);
        } finally {
            try {
                labelsTable.close();
            } catch (IOException e) {
                // Ignored
            }
        }
    }

    private void updateLabelCount() {
        labels.updateLabelCount(label.getId());
    }

    /**
     * Builds one INSERT per item whose guid resolves and applies them in a single bulkOperations
     * call; items without a guid are logged and skipped. Like the label insert, failures are only
     * logged.
     */
    private void addItemsToLocalLabel(){

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Adding items to local label: " + label);
        }

        Vector<Table.BulkOperation> operations = new Vector<>();
        try {

            labelsMembershipTable.open();

            for(Long itemId : itemsIds) {

                String guid = MediaMetadataUtils.getGuidFromLuid(itemId, refreshablePlugin.getMetadataTable());
                if(guid != null) {
                    createNewMembershipOperation(guid, label.getId(), labelsMembershipTable, operations);
                } else {
                    Log.error(TAG_LOG, ()-> "Cannot add item to label membership table since the guid is null");
                }
            }

            labelsMembershipTable.bulkOperations(operations);

        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to update labelsTable membership", e);
        } finally {
            // The table is closed even after a failure; a close error is ignored.
            try {
                labelsMembershipTable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Creates a membership row linking the label's local id to the item guid and queues it as an
     * INSERT; BulkOperation is an inner class, so it is created through the table instance.
     */
    private void createNewMembershipOperation(String guid, Long labelId, Table labelMembershipTable, Vector<Table.BulkOperation> operations) {

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Creating new membership operation: " + guid + "," + labelId);
        }

        Tuple tuple = labelMembershipTable.createNewRow();
        tuple.setField(tuple.getColIndexOrThrow("label_id"), labelId);
        tuple.setField(tuple.getColIndexOrThrow("item_guid"), guid);

        // operation 0 is an insert
        operations.add(labelMembershipTable.new BulkOperation(Table.BulkOperation.INSERT, tuple));
    }

    /**
     * Chooses the notification: success when no error was recorded, otherwise the create or add-to
     * failure text depending on isNewLabel.
     */
    private void sendNotificationMessage() {

        if(hadErrors) {
            if(isNewLabel) {
                sendFailureNotificationForCreate();
            } else {
                sendFailureNotificationForAddTo();
            }

        } else {
            SuccessNotification.sendNew();
        }
    }

    /**
     * Fills ${LABEL_NAME} and ${ERROR_DETAIL} in the source-specific template, then sends a
     * permanent error notification titled with the add-to-label action.
     */
    private void sendFailureNotificationForAddTo() {
        String errorMessage = localization.getLanguageWithSource("add_to_label_failed_notification_details", refreshablePlugin.getTag());
        String message = StringUtil.replaceAll(errorMessage, "${LABEL_NAME}", label.getName());
        message = StringUtil.replaceAll(message, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));

        ErrorNotification.newInstance(localization.getLanguageWithSource("notification_action_add_to_label",
                        refreshablePlugin.getTag()), message, ErrorNotification.PersistenceType.PERMANENT)
                .send();
    }

    /**
     * Same as the add-to case, but only ${ERROR_DETAIL} is filled in the template.
     */
    private void sendFailureNotificationForCreate() {
        String errorMessage = localization.getLanguageWithSource("new_label_failed_notification_details", refreshablePlugin.getTag());
        String message = StringUtil.replaceAll(errorMessage, "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));
        ErrorNotification.newInstance(localization.getLanguageWithSource("notification_action_new_label",
                refreshablePlugin.getTag()), message, ErrorNotification.PersistenceType.PERMANENT)
                .send();
    }

    /**
     * Returns a persistent identifier for this task. It is used when comparing
     * tasks to know if a task is the same (e.g. when scheduling a
     * task that might have already been scheduled).
     *
     * @return an id that makes this task uniquely identifiable across different
     * executions
     */
    @Override
    public String getId() {
        // For example, label "Trip" with ids 5 and 7 gives "AddToLabelTaskTrip 5,7,", so tasks for
        // the same label name and the same item list in the same order compare as the same task.
        StringBuffer sb = new StringBuffer();
        sb.append(AddToLabelTask.class.getSimpleName()).append(label.getName()).append(' ');
        for (int i = 0; i < itemsIds.size(); i++)  {
            sb.append(itemsIds.elementAt(i)).append(',');
        }
        return sb.toString();
    }

    @Override
    public long getNextSuggestedRescheduleTime(int reschedulesSoFar,
                                               Throwable t) {
        // -1 tells the caller not to reschedule; it is returned unchanged unless a network error
        // gets a delay from the strategy.
        long rescheduleDelay = -1;
        // The notification is sent here only when the task will not run again: on success, on any
        // non-network failure, or when the strategy gives up on network retries.
        if (rescheduleStrategyProvider != null) {
            // Try to reschedule only for connection errors
            if (lastErrorCode == ERROR_CODE_NETWORK) {
                rescheduleDelay = rescheduleStrategyProvider.computeNextRescheduleTime(reschedulesSoFar);
                // If the reschedule time is -1 then it is time to give up.
                // At that point notify the user about the failure.
                if (rescheduleDelay == -1) {
                    sendNotificationMessage();
                }
            } else {
                // Else send the notification
                sendNotificationMessage();
            }
        } else {
            // Else send the notification
            sendNotificationMessage();
        }
        return rescheduleDelay;
    }

    /*
     * Private helper to get the message details from error code.
     */
    private String getDetailedMessageFromErrorCode(int errorCode) {
        // Any code other than ERROR_CODE_NETWORK, including ERROR_CODE_NONE, yields the generic
        // detail text.
        if(errorCode == ERROR_CODE_NETWORK) {
            // Network error
            return localization.getLanguage("add_to_label_failed_notification_detail_network_error");
        } else {
            // Generic error
            return localization.getLanguage("add_to_label_failed_notification_detail_generic_error");
        }
    }
}
