/*
 * Renames a label on the server and then locally. run() resets the error state and posts {"data":
 * {"labelid": <GUID>, "name": <name>}} to label/save. An error reply marks a generic failure, and
 * a thrown IOException marks a network failure. After success the local labels are renamed and a
 * LabelsBusMessage with action UPDATED is sent. getNextSuggestedRescheduleTime() asks the provider
 * for a retry time only after network failures, and it sends a success or error notification only
 * when no retry will follow. onTaskScheduled() shows a progress toast.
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
import com.gallavio.client.source.LabelsBusMessage;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

import java.io.IOException;

public class LabelRenameTask extends BasicTask {

    // Codes
    public static final int ERROR_CODE_NONE = -1;
    /**
     * Set when the server replied with an error.
     */
    public static final int ERROR_CODE_GENERIC = 1000;
    /**
     * Set for IOException failures; the only code that leads to a reschedule.
     */
    public static final int ERROR_CODE_NETWORK = 1001;

    private static final String TAG_LOG = LabelRenameTask.class.getSimpleName();

    private final Label label;
    
    private Configuration configuration;

    private Localization localization;

    private RefreshablePlugin refreshablePlugin;

    /**
     * Set by a thrown exception or an error reply. It decides between a success and a failure
     * notification.
     */
    private boolean hadErrors;

    /**
     * Starts as ERROR_CODE_NONE on each run.
     */
    private int lastErrorCode;

    private final RescheduleStrategyProvider rescheduleStrategyProvider;
    
    public LabelRenameTask(Label label, RefreshablePlugin refreshablePlugin, Controller controller) {
        this.label = label;
        this.refreshablePlugin = refreshablePlugin;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    @Override
    public void run() {
        // Reset so a rescheduled run does not inherit the previous attempt's errors.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        try {
            renameLabel();
        } catch (Exception e) {
            hadErrors = true;
            // Other exceptions leave ERROR_CODE_NONE. They are then reported with the generic
            // detail text and are not rescheduled.
            if (e instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        }
    }

    private void renameLabel() throws Exception {
        JSONObject json;
        JSONObject requestJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        dataJson.put("labelid", MediaMetadataUtils.getGuidFromLuid(Long.valueOf(label.getId()), new Labels().getTable()));
        dataJson.put("name", label.getName());
        requestJson.put("data", dataJson);
        json = createSapiHandler().query("label", "save", null, null, requestJson, "POST");
        // A null reply counts as success and the label is renamed locally.
        if (json != null && json.has("error")) {
            renameLabelFailed(null);
        } else {
            locallyRenameLabel();
        }
    }

    /**
     * The local rename happens only after the server accepted it, and listeners are told through
     * the bus.
     */
    private void locallyRenameLabel() {
        new Labels().renameLabel(label.getId(), label.getName());
        BusService.sendMessage(new LabelsBusMessage(label.getId(), BusMessage.Action.UPDATED));
    }
    
    /**
     * For example, "LabelRenameTask id 7, name Trips".
     */
    public String getId() {
        StringBuffer ret = new StringBuffer(TAG_LOG);
        ret.append(" id ").append(label.getId()).append(", name ").append(label.getName());
        return ret.toString();
    }

    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    @Override
    public long getNextSuggestedRescheduleTime(int numberOfPreviousAttempts, Throwable exception) {
        // -1 means no further attempt. A notification is sent only in that case, so a retried
        // rename stays silent until its last attempt.
        long nextTime = -1;
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {
            nextTime = rescheduleStrategyProvider.computeNextRescheduleTime(numberOfPreviousAttempts);
            if (nextTime == -1) {
                sendNotificationMessage();
            }
        } else {
            // Covers success (ERROR_CODE_NONE) and every non-network failure, none of which is
            // retried.
            sendNotificationMessage();
        }
        return nextTime;
    }

    private void sendNotificationMessage() {
        if (hadErrors) {
            sendFailureNotification();
        } else {
            SuccessNotification.sendNew();
        }
    }

    /**
     * Fills the ${LABEL_NAME} and ${ERROR_DETAIL} placeholders of the localized template. The
     * notification is permanent.
     */
    private void sendFailureNotification() {
        String message = localization.getLanguageWithSource(
                "rename_label_failed_notification_details",
                refreshablePlugin.getTag());

        message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());

        String detailMessage = getDetailedMessageFromErrorCode(lastErrorCode);

        message = StringUtil.replaceAll(message, "${ERROR_DETAIL}", detailMessage);

        ErrorNotification n = ErrorNotification.newInstance(localization.getLanguageWithSource(
                "notification_action_rename_label",
                refreshablePlugin.getTag()),
                message, ErrorNotification.PersistenceType.PERMANENT);
        n.send();
    }

    /**
     * Any code other than ERROR_CODE_NETWORK, including ERROR_CODE_NONE, gets the generic text.
     */
    private String getDetailedMessageFromErrorCode(int errorCode) {
        if (errorCode == ERROR_CODE_NETWORK) {
            return localization.getLanguage("add_to_label_failed_notification_detail_network_error");
        } else {
            return localization.getLanguage("add_to_label_failed_notification_detail_generic_error");
        }
    }

    /**
     * Its only caller passes null, so this path always records ERROR_CODE_GENERIC.
     */
    private void renameLabelFailed(Exception ex) {
        if (ex != null) {
            Log.error(TAG_LOG, "Failed to rename label id: " + label.getId(), ex);
        } else {
            Log.error(TAG_LOG, "Failed to rename label id: " + label.getId());
        }
        hadErrors = true;
        if (ex instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    @Override
    public void onTaskScheduled() {
        super.onTaskScheduled();
        String workingMessage;
        // Face labels pass their origin as an extra suffix, so they can use their own toast text.
        if (Labels.Origin.FACE.toString().equals(label.getOrigin())) {
            workingMessage = localization.getLanguageWithSuffixes(
                    "rename_label_toast",
                    refreshablePlugin.getTag(),
                    label.getOrigin());
        } else {
            workingMessage = localization.getLanguageWithSuffixes(
                    "rename_label_toast",
                    refreshablePlugin.getTag());
        }
        workingMessage = StringUtil.replaceAll(workingMessage, "${LABEL_NAME}", label.getName());
        Controller.getInstance().getDisplayManager().showMessage(workingMessage);
    }
}
