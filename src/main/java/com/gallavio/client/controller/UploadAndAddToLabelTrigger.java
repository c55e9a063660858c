package com.gallavio.client.controller;

import com.gallavio.client.engine.AddToLabelTask;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * A trigger that waits for the items to be uploaded, then adds them to a label (creating the
 * label when it is new). Items already on the server are added at once.
 */
public class UploadAndAddToLabelTrigger extends UploadAndNotifyTrigger {

    private static final String TAG_LOG = "UploadAndAddToLabelTrigger";

    public UploadAndAddToLabelTrigger(Controller controller) {
        super(controller);
    }

    /**
     * @param onlyOverWifi the answer of the bandwidth saver: true when the user accepted to
     *                     transfer the items now (PARAM_BWS_FORCED of the label picker)
     */
    public void start(Vector<Long> itemsIds, Label label, boolean onlyOverWifi, RefreshablePlugin refreshablePlugin) {
        start(new DelayedAddToLabel(itemsIds, label, refreshablePlugin), onlyOverWifi);
    }

    /**
     * The add to label request, kept until the items are uploaded.
     */
    public class DelayedAddToLabel extends ActionToPerformAfterUpload {

        private final Label label;

        public DelayedAddToLabel(Vector<Long> itemsIds, Label label, RefreshablePlugin refreshablePlugin) {
            super(refreshablePlugin, itemsIds);
            this.label = label;
        }

        protected void commit() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Items uploaded, adding them to label " + label.getName());
            }
            AddToLabelTask task = new AddToLabelTask(itemsIds, label, refreshablePlugin, controller);
            networkTaskExecutor.scheduleTaskWithPriority(task, 90, 4);
        }

        @Override
        protected void commitAborted(boolean uploadFailed, boolean uploadPending) {
            super.commitAborted(uploadFailed, uploadPending);
            String message = localization.getLanguageWithSource("add_to_label_failed_notification_details",
                    refreshablePlugin.getTag());
            message = StringUtil.replaceAll(message, "${LABEL_NAME}", label.getName());
            String detail = localization.getLanguage(uploadFailed
                    ? "send_item_failed_notification_detail_upload_failed"
                    : "send_item_failed_notification_detail_upload_pending");
            message = StringUtil.replaceAll(message, "${ERROR_DETAIL}", detail);
            ErrorNotification.newInstance(localization.getLanguageWithSource("notification_action_add_to_label",
                    refreshablePlugin.getTag()), message, ErrorNotification.PersistenceType.PERMANENT).send();
        }
    }
}
