/*
 * Deletes a label on the server and then locally. runStatement() reports the action to the monitor
 * and looks up the server GUID for the label's local id. It then posts a label delete request. An
 * error reply goes to taskLabelFailed(), and any other reply removes the label's items and its row
 * locally. onTaskCompleted() also removes the label locally when the inherited error state shows
 * errors with the generic error code. Failure notifications are suppressed.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Execute a remove label request.
 */
public class LabelDeleteTask extends GenericLabelTask {
    private static final String TAG_LOG = LabelDeleteTask.class.getSimpleName();

    /**
     * Labels metadata table.
     */
    protected Table metadata = new Labels().getTable();

    public LabelDeleteTask(Label label, Controller controller) {
        super(label, controller);
    }

    @Override
    public void runStatement() throws Exception {
        Log.debug(TAG_LOG, "Performing server request to delete label: " + label.getId());
        reportLabelRemove();
        JSONObject json;
        Vector<String> params = new Vector<String>();
        // The server knows the label by GUID, so the local id is first mapped through the labels
        // table.
        params.add("labelid=" + MediaMetadataUtils.getGuidFromLuid(Long.valueOf(label.getId()), new Labels().getTable()));
        
        // The request has no body; the label is named only by the labelid parameter.
        json = createSapiHandler().query("label", "delete", params, null, null, "POST");
        // A null reply is treated like success and leads to local removal.
        if (json != null && json.has("error")) {
            taskLabelFailed(null);
        } else {
            locallyRemoveLabel();
        }
    }

    /**
     * Items are detached from the label before the label row is deleted.
     */
    private void locallyRemoveLabel() {
        // Remove items from local label
        removeItemsFromLocalLabel();
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Locally remove items from label id: " + label.getId());
        }
        // Remove the label
        try {
            metadata.open();
            metadata.delete(Long.valueOf(label.getId()));
            // The table is closed here and again in finally, so it is also closed when the delete
            // throws. An IOException from the second close is ignored.
            metadata.close();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to remove label", e);
        } finally {
            try {
                metadata.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected String getTagLog() {
        return TAG_LOG;
    }

    @Override
    protected String getFailedTaskMsg() {
        return "Failed to delete label id: " + label.getId();
    }

    public String getId() {
        StringBuffer ret = new StringBuffer("LabelDeleteTask for id ");
        ret.append(label.getId());
        return ret.toString();
    }

    /**
     * Creates a new handler for each request; protected so a subclass can supply another.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    @Override
    public void onTaskCompleted() {
        // After a generic error the label is still removed locally. With any other error code it
        // is kept.
        if (hadErrors && lastErrorCode == ERROR_CODE_GENERIC) {
            locallyRemoveLabel();
        }
        super.onTaskCompleted();
    }

    private void reportLabelRemove() {
        HashMap reportMap = new HashMap();
        reportMap.put(MonitorReporterUtils.Extra.ACTION.toString(), localization
                .getLanguage("monitor_tag_source_label_remove"));
        Controller.getInstance().getDisplayManager().
                reportToMonitor(localization.getLanguageWithSource(
                "monitor_tag_source_label", label.getLabelType()), reportMap);
    }

    /**
     * Overridden empty, so this task shows no failure notification.
     */
    @Override
    protected void sendFailureNotification() {
        //Do nothing
    }
}
