/*
 * Sets an item as a label's cover on the server, then mirrors the change locally. run clears the
 * error state and calls setCover, which maps both local ids to server guids and posts a
 * "label"/"set-cover" request. When the reply has no "error" key, the cover is stored locally and
 * an UPDATED message for the label goes on the bus. Failures are kept in hadErrors and
 * lastErrorCode, which getNextSuggestedRescheduleTime reads to choose between a retry delay and a
 * final notification.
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

public class LabelSetCoverTask extends BasicTask {

    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

    private static final String TAG_LOG = LabelSetCoverTask.class.getSimpleName();

    private final RescheduleStrategyProvider rescheduleStrategyProvider;
    private final Label label;

    private RefreshablePlugin refreshablePlugin;
    private final Long itemId;
    private boolean hadErrors;
    private int lastErrorCode;

    private Configuration configuration;
    private Localization localization;

    private Long itemCoverGuid;

    public LabelSetCoverTask(Long coverUniqueId, Label label, RefreshablePlugin refreshablePlugin,
                             Controller controller) {
        // The label is reloaded from Labels by id, so only the id of the label passed in is used.
        this.label = new Labels().getLabel(label.getId());
        this.itemId = coverUniqueId;
        this.refreshablePlugin = refreshablePlugin;
        configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    @Override
    public void run() {
        // Both error fields are reset on each run, so a retried task does not keep the result of
        // an earlier attempt.
        this.hadErrors = false;
        this.lastErrorCode = ERROR_CODE_NONE;
        try {
            setCover();
        } catch (Exception e) {
            this.hadErrors = true;
            if (e instanceof IOException) {
                this.lastErrorCode = ERROR_CODE_NETWORK;
            }
        }
    }

    private void setCover() throws Exception {

        JSONObject request = new JSONObject();

        JSONObject data = new JSONObject();

        String guid = MediaMetadataUtils
                .getGuidFromLuid(this.itemId, refreshablePlugin.getMetadataTable());

        // Kept in a field because locallyUpdateLabelCover reads it after the server call.
        itemCoverGuid = Long.parseLong(guid);
        data.put("labelid", MediaMetadataUtils
                .getGuidFromLuid(label.getId(),new Labels().getTable()));
        data.put("coverid", guid);
        request.put("data", data);

        SapiHandler sapiHandler = createSapiHandler();

        JSONObject result = sapiHandler
                .query("label","set-cover", null, null, request, "POST");
        // A null result is treated as success. A reply with an "error" key is recorded as
        // ERROR_CODE_GENERIC, since no exception is passed.
        if (null != result && result.has("error")) {
            setCoverToLabelFailed(null);
        } else {
            locallyUpdateLabelCover();
        }

    }

    /**
     * The local store is updated before the bus message is sent, so listeners always see the new
     * cover.
     */
    private void locallyUpdateLabelCover() {
        Labels labelsSource = new Labels();
        labelsSource.setCover(itemCoverGuid,label.getId());

        BusService.sendMessage(new LabelsBusMessage(label.getId(), BusMessage.Action.UPDATED));
    }

    /**
     * With label 7 and cover 42 this gives "LabelSetCoverTask id 7, cover 42".
     */
    public String getId() {
        return new StringBuffer(TAG_LOG).append(" id ").append(label.getId())
                .append(", cover ").append(itemId).toString();
    }

    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    /**
     * Returns seconds until the next try, or -1 for none. The strategy is asked only after an
     * ERROR_CODE_NETWORK run, and a -1 answer triggers the final notification. Every other case,
     * success included, notifies at once and returns -1.
     */
    public long getNextSuggestedRescheduleTime(int attempt, Throwable error) {
        long rescheduleTimeInSeconds = -1;
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {

            rescheduleTimeInSeconds =
                    rescheduleStrategyProvider.computeNextRescheduleTime(attempt);

            if (rescheduleTimeInSeconds == -1) { //No more retries
                sendNotificationMessage();
            }
        } else {
            sendNotificationMessage();
        }
        return rescheduleTimeInSeconds;
    }

    private void sendNotificationMessage() {
        if (hadErrors) {
            sendFailureNotification();
        } else {
            SuccessNotification.sendNew();
        }
    }

    private void sendFailureNotification(){
        
        // Fills ${LABEL_NAME} with the label's name and ${ERROR_DETAIL} with the text for
        // lastErrorCode.
        String message = StringUtil.replaceAll(StringUtil.replaceAll(
                this.localization.getLanguageWithSource(
                "changecover_label_failed_notification_details",
                refreshablePlugin.getTag()), "${LABEL_NAME}", label.getName()),
                "${ERROR_DETAIL}", this.getDetailedMessageFromErrorCode(lastErrorCode));

        ErrorNotification.newInstance(this.localization.getLanguageWithSource(
                "notification_action_changecover_label",
                refreshablePlugin.getTag()), message, ErrorNotification.PersistenceType.PERMANENT)
                .send();
        
      }

    /**
     * ERROR_CODE_NETWORK gets the network text. Every other code, ERROR_CODE_NONE included, gets
     * the generic text.
     */
    private String getDetailedMessageFromErrorCode(int errorCode) {
          String body = null;
          switch (errorCode) {
          case ERROR_CODE_NETWORK:
              body = this.localization.getLanguage(
                      "add_to_label_failed_notification_detail_network_error");
              break;
          default: //generic
              body = this.localization.getLanguage(
                      "add_to_label_failed_notification_detail_generic_error");
              break;
        }
          return body;
      }

    /**
     * A null or non-IO exception records ERROR_CODE_GENERIC.
     */
    private void setCoverToLabelFailed(Exception e){
        String message = String.format("Failed to setcover id:%d to label id:%d ",
                this.itemId, label.getId());

        if (e != null) {
            Log.error(TAG_LOG, message, e);
        } else {
            Log.error(TAG_LOG, message);
        }
        
        this.hadErrors = true;
        if (e instanceof IOException) {
            this.lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            this.lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    @Override
    public void onTaskScheduled() {
        super.onTaskScheduled();
        String msg = StringUtil.replaceAll(localization.getLanguageWithSource(
                "coverchange_label_toast",
                refreshablePlugin.getTag()), "${LABEL_NAME}",label.getName());
        Controller.getInstance().getDisplayManager().showMessage(msg);
    }
}
