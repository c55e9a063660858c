package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Merges labels (people) into one on the server: the master label keeps its guid and name and
 * gets the items of the others, which are gone afterwards. The labels are then synced again, so
 * the local tables follow the server. Rescheduled only after network failures.
 */
public class LabelMergeTask extends BasicTask {

    private static final String TAG_LOG = LabelMergeTask.class.getSimpleName();

    /**
     * The guids of the labels merged into the master; the master itself may be among them.
     */
    private final List<Long> subLabelsGuids;
    private final Long masterLabelGuid;
    private final RescheduleStrategyProvider rescheduleStrategyProvider;

    private boolean hadErrors;
    private boolean networkError;

    public LabelMergeTask(List<Long> subLabelsGuids, Long masterLabelGuid) {
        this.subLabelsGuids = new ArrayList<Long>(subLabelsGuids);
        this.masterLabelGuid = masterLabelGuid;
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    @Override
    public void run() {
        hadErrors = false;
        networkError = false;
        try {
            mergeLabels();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to merge labels into " + masterLabelGuid, e);
            hadErrors = true;
            networkError = e instanceof IOException;
        }
    }

    private void mergeLabels() throws Exception {
        Configuration configuration = Controller.getInstance().getConfiguration();
        JSONArray labelIds = new JSONArray();
        for (Long guid : subLabelsGuids) {
            if (!guid.equals(masterLabelGuid)) {
                labelIds.put(String.valueOf(guid));
            }
        }
        JSONObject data = new JSONObject();
        data.put("labelid", String.valueOf(masterLabelGuid));
        data.put("labelids", labelIds);
        JSONObject request = new JSONObject();
        request.put("data", data);

        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        JSONObject response = sapiHandler.query("label", "merge", null, null, request, "POST");
        if (response != null && response.has("error")) {
            Log.error(TAG_LOG, "Server refused to merge labels into " + masterLabelGuid + ": " + response);
            hadErrors = true;
            return;
        }
        // The merged labels and their items come back from the server
        Controller.getInstance().getLabelsSyncManager().sync();
    }

    public String getId() {
        return TAG_LOG + " into " + masterLabelGuid + " of " + subLabelsGuids;
    }

    /**
     * Only network errors are retried; the user is told when the merge is given up.
     */
    @Override
    public long getNextSuggestedRescheduleTime(int reschedulesSoFar, Throwable t) {
        long nextTime = -1;
        if (hadErrors && networkError) {
            nextTime = rescheduleStrategyProvider.computeNextRescheduleTime(reschedulesSoFar);
        }
        if (hadErrors && nextTime == -1) {
            sendFailureNotification(networkError);
        }
        return nextTime;
    }

    private void sendFailureNotification(boolean network) {
        Localization localization = Controller.getInstance().getLocalization();
        String detail = network
                ? localization.getLanguage("add_to_label_failed_notification_detail_network_error")
                : localization.getLanguage("add_to_label_failed_notification_detail_generic_error");
        ErrorNotification.newInstance(localization.getLanguage("dialog_confirm_merge_yes"), detail,
                ErrorNotification.PersistenceType.PERMANENT).send();
    }
}
