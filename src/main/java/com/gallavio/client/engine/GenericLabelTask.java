/*
 * The base for tasks that act on one label. Subclasses implement runStatement, and run records
 * whether it threw and whether the failure was an IOException. getNextSuggestedRescheduleTime uses
 * that state to choose between two outcomes: a retry delay from the reschedule strategy, for
 * network errors only, or a final success or failure notification. removeItemsFromLocalLabel
 * deletes this label's rows from the label membership table.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;

public abstract class GenericLabelTask extends BasicTask {

    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

    private static final String TAG_LOG = GenericLabelTask.class.getSimpleName();

    protected final Label label;
    protected final Labels labels;
    protected final Table labelsMembership;
    protected Configuration configuration;
    protected Localization localization;
    protected RescheduleStrategyProvider rescheduleStrategyProvider;

    protected boolean hadErrors;
    protected int lastErrorCode;

    public Label getLabel() {
        return label;
    }

    public GenericLabelTask(Label label, Controller controller) {
        this.label = label;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
        this.labels = controller.getLabels();
        this.labelsMembership = this.labels.getLabelsMemberShipTable();
    }

    /**
     * Clears the error state on every run, so a retried task reflects only its latest attempt.
     * Exceptions are not passed to the caller. An IOException marks a network error, while any
     * other exception sets hadErrors but leaves lastErrorCode at ERROR_CODE_NONE.
     */
    public void run() {
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        try {
            runStatement();
        } catch (Exception e) {
            hadErrors = true;
            if (e instanceof IOException) {
                lastErrorCode = ERROR_CODE_NETWORK;
            }
        }
    }

    /**
     * Used by subclasses to report failures they catch themselves. A null exception gives
     * ERROR_CODE_GENERIC, since null is never an instance of IOException.
     */
    protected void taskLabelFailed(Exception e) {
        if(e != null) {
            Log.error(getTagLog(), getFailedTaskMsg(), e);
        } else {
            Log.error(getTagLog(), getFailedTaskMsg());
        }

        hadErrors = true;
        if (e instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    protected abstract void runStatement() throws Exception;

    public String getId() {
        return null;
    }

    /**
     * Only a network error with a strategy present asks for a delay. If the strategy returns -1,
     * retries are over and the notification is sent. Any other case notifies at once and returns
     * -1; for example, a successful run sends a SuccessNotification and is not rescheduled.
     */
    public long getNextSuggestedRescheduleTime(int retryCount, Throwable t) {
        long suggestedRescheduleTime = 0;

        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {
            suggestedRescheduleTime = rescheduleStrategyProvider.computeNextRescheduleTime(retryCount);
            if (suggestedRescheduleTime == -1L) {
                sendNotificationMessage();
            }
        } else {
            sendNotificationMessage();
            suggestedRescheduleTime = -1L;
        }

        return suggestedRescheduleTime;
    }

    protected abstract void sendFailureNotification();

    protected String getTagLog() {
        return TAG_LOG;
    }

    /**
     * Removes the items of this label from the labels mapping.
     */
    protected void removeItemsFromLocalLabel() {
        try {
            labelsMembership.open();

            // Remove local mapping for the items
            QueryFilter qf = new QueryFilter();
            // Matches membership rows whose label_id column equals this label's id, so only this
            // label's mapping is removed.
            qf.addValueFilter(labelsMembership.getColIndexOrThrow("label_id"), false, 0, label.getId());

            labelsMembership.deleteMatching(qf);
        } catch (Exception e) {
            // Errors are only logged. They do not set hadErrors or lastErrorCode.
            Log.error(getTagLog(), "Failed to remove labels membership", e);
        } finally {
            try {
                labelsMembership.close();
            } catch (IOException e) {
            }
        }
    }

    private void sendNotificationMessage() {
        if (hadErrors) {
            sendFailureNotification();
        } else {
            SuccessNotification.sendNew();
        }
    }

    protected String getDetailedMessageFromErrorCode(int lastErrorCode) {
        String detailedMessage = null;

        // Network errors get their own localized detail text; every other code, ERROR_CODE_NONE
        // included, falls back to the generic text.
        if (lastErrorCode == ERROR_CODE_NETWORK) {
            detailedMessage = localization.getLanguage("add_to_label_failed_notification_detail_network_error");
        } else {
            detailedMessage = localization.getLanguage("add_to_label_failed_notification_detail_generic_error");
        }

        return detailedMessage;
    }

    protected String getFailedTaskMsg() {
        return "";
    }
}
