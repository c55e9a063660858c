/*
 * Gates network-heavy tasks behind the bandwidth saver setting.
 * performTaskUnderBandwidthSaverControl runs the task at once when the saver is not needed or the
 * task moves nothing above the size threshold. Without a screen it cancels the task; otherwise it
 * asks the user with a two-button dialog. isBandwidthSaverNeeded both answers the question and
 * sets largeItemCheckNeeded, which the threshold step reads, so it must run first.
 * isBandwidthCompliant makes a separate per-file decision from the saver status, the network and a
 * transfer policy.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

public class BandwidthSaverController implements BandwidthSaverStatus {

    private static final String TAG_LOG = "BandwidthSaverController";

    /**
     * a list of policies to allow managing different network type
     * i.e. somthing allowed on WiFi could not be allowed on 3G
     */
    public static enum NetworkTransferPolicy{
        TRANSFER_POLICY_WIFI,
        TRANSFER_POLICY_3G;
        /**
         * Maps any mobile connection to the 3G policy and everything else, including no
         * connection, to the WiFi policy.
         */
        public static NetworkTransferPolicy getCurrentNetworkPolicy() {
            
            return PlatformFactory.createNetworkStatus().isMobileConnected() ? TRANSFER_POLICY_3G : TRANSFER_POLICY_WIFI;
            
        }
    }

    /**
     * The guarded task. transfersItemsBiggerThan lets the controller skip the dialog, and run
     * receives whether the user confirmed.
     */
    public static interface ContinueTask {
        public void run(boolean isOperationsNeeded);
        public boolean transfersItemsBiggerThan(long threshold);
    }

    public static interface CancelTask extends Runnable {
    }

    /**
     * Set as a side effect of isBandwidthSaverNeeded; true only when that call ran into saver
     * status 2.
     */
    private boolean largeItemCheckNeeded = false;
    /**
     * The last decision passed to the task; true only after the user confirms the dialog.
     */
    private boolean isOperationsNeeded = false;

    /**
     * Default cancel task used by the shorter overload; it only logs.
     */
    private CancelTask doNothingTask = new CancelTask() {
        public void run() {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "User decline the task");
            }
        }
    };

    private final Configuration configuration;
    private final Customization customization;
    private final DialogController dialogController;
    private final Localization localization;

    public BandwidthSaverController(Configuration configuration,
                                    Customization customization,
                                    DialogController dialogController,
                                    Localization localization) {
        this.configuration = configuration;
        this.customization = customization;
        this.dialogController = dialogController;
        this.localization = localization;
    }

    public void performTaskUnderBandwidthSaverControl(Screen screen, ContinueTask okTask,
                                                      boolean isResumeUploadNeeded,
                                                      boolean isResumeDownloadNeeded,
                                                      boolean isRefreshNeeded) {
        // Uses the logging-only cancel task, so declining does nothing else.
        isOperationsNeeded = false;
        performTaskUnderBandwidthSaverControl(screen, okTask, doNothingTask,
                                              isResumeUploadNeeded,
                                              isResumeDownloadNeeded,
                                              isRefreshNeeded);
    }

    public void performTaskUnderBandwidthSaverControl(Screen screen, ContinueTask okTask, CancelTask cancelTask,
                                                      boolean isResumeUploadNeeded,
                                                      boolean isResumeDownloadNeeded,
                                                      boolean isRefreshNeeded) {
        // When the saver is not needed, the task runs at once with false and no dialog appears.
        if(!isBandwidthSaverNeeded()) {
            isOperationsNeeded = false;
            okTask.run(isOperationsNeeded);
            return;
        } else {
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "BWS is needed.");
            }
        }

        // With status 1 the threshold stays 0, so any task reporting items bigger than 0 gets the
        // dialog. With status 2 only items above the customized threshold do.
        long sizeThreshold = 0;
        if(largeItemCheckNeeded) {
            sizeThreshold = customization.getMaxAllowedFileSizeThresholdForBWS();
        }

        if(!okTask.transfersItemsBiggerThan(sizeThreshold)){
            if(Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Task accepted");
            }
            isOperationsNeeded = false;
            okTask.run(isOperationsNeeded);
            return;
        }

        // No dialog can be shown without a screen, so the task is cancelled rather than run.
        if(screen == null){
            isOperationsNeeded = false;
            cancelTask.run();
            return;
        }

        String message = null;
        String no = null;
        String yes = localization.getLanguage("dialog_network_usage_warning_answer_continue");

        // The question depends on which single resume is needed, with large-item variants for
        // status 2; when both or neither are needed, the generic question is used.
        if(isResumeUploadNeeded && !isResumeDownloadNeeded) {
            if(getBandwidthSaverStatus() == 2) {
                message = localization.getLanguage("dialog_network_usage_for_large_items_warning_question_download");
            } else {
                message = localization.getLanguage("dialog_network_usage_warning_question_download");
            }
        } else if(isResumeDownloadNeeded && !isResumeUploadNeeded) {
            if(getBandwidthSaverStatus() == 2) {
                message = localization.getLanguage("dialog_network_usage_for_large_items_warning_question_upload");
            } else {
                message = localization.getLanguage("dialog_network_usage_warning_question_upload");
            }
        } else {
            message = localization.getLanguage("dialog_network_usage_warning_question");
        }

        // When a refresh is needed, the cancel button offers a refresh without the transfer. With
        // status 2 the refresh question also replaces the message chosen above.
        if(!isRefreshNeeded) {
            no = localization.getLanguage("dialog_network_usage_warning_answer_cancel");
        } else {
            if(getBandwidthSaverStatus() == 2) {
                message = localization.getLanguage("dialog_network_usage_for_large_items_warning_question_refresh");
                no = localization.getLanguage("dialog_network_usage_warning_answer_refresh_without_large_items");
            } else {
                no = localization.getLanguage("dialog_network_usage_warning_answer_refresh_without_uploading");
            }
        }

        // The empty title is intentional. Yes runs okTask with true and no runs cancelTask, and
        // each button records the choice in isOperationsNeeded.
        PlatformFactory.getDialogManager().showAlertDialog(
                screen,
                "",
                message,
                yes,
                () -> {
                    isOperationsNeeded = true;
                    okTask.run(isOperationsNeeded);
                },
                no,
                () -> {
                    isOperationsNeeded = false;
                    cancelTask.run();
                }
        );
    }

    public int getBandwidthSaverStatus() {
        return configuration.getBandwidthSaverStatus();
    }

    public boolean isBandwidthSaverNeeded() {
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        boolean isWifiConnected = networkStatus.isWiFiConnected();
        boolean isDataRoamingOn = networkStatus.isDataConnectionOverNetworkRoaming();

        if(isWifiConnected) {
            // Bandwidth saver never need on WiFi
            return false;
        }

        // Only checked while roaming. Other roaming saver values fall through to the normal
        // bandwidth saver status.
        int saverStatus = configuration.getRoamingSaverStatus();
        if (isDataRoamingOn && saverStatus == 2) {
            // Roaming with roaming saver status 2: don't save bandwidth.
            return false;
        }

        // Reset only on this path; the WiFi and roaming returns above leave the earlier value as
        // it was.
        largeItemCheckNeeded = false;
        // Status 0 means no saver; 1 asks only when a connection exists; 2 always asks and also
        // turns on the large-item size check. Any other status gives false.
        switch(getBandwidthSaverStatus()) {
            case 0: {
                return false;
            }
            case 1: {
                return networkStatus.isConnected();
            }
            case 2: {
                largeItemCheckNeeded = true;
                return true;
            }
            default: return false;
        }
    }

    public boolean getLargeItemCheckNeeded() {
        return largeItemCheckNeeded;
    }

    public void setOperationsNeeded(boolean isOperationNeeded) {
        isOperationsNeeded = isOperationNeeded;
    }

    public boolean isSyncDenied(boolean checkBandwidthSaver) {
        // Sync is denied whenever global auto-sync is off, whatever the flag says. Otherwise it is
        // denied only when the saver check is requested and reports true.
        if(!PlatformEnvironment.isGlobalAutoSyncEnabled()){
            return true;
        }

        if(!checkBandwidthSaver) {
            return false;
        }

        return isBandwidthSaverNeeded();
    }

    /**
     * The WIFI policy complies only while WiFi is connected, and the 3G policy always complies.
     */
    private boolean isPolicyBandwidthCompliant(NetworkTransferPolicy transferPolicy, long fileSize) {
        
        NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
        
        switch (transferPolicy) {
            case TRANSFER_POLICY_WIFI: {
                // for synchronization wifi is needed  
                return networkStatus.isWiFiConnected();
            }
            case TRANSFER_POLICY_3G: {
                return true;
            }
        }
    
        return true;
    }
    
    /**
     * Status 0 always complies. Status 2 complies on WiFi, for files at or under the threshold, or
     * with the 3G policy. Every other status, including 1, defers to isPolicyBandwidthCompliant.
     * Example: with status 2, a threshold of 10, a file of 12, WiFi off and the WIFI policy, the
     * result is false; the same case with the 3G policy gives true.
     */
    public boolean isBandwidthCompliant(NetworkTransferPolicy transferPolicy, long fileSize){

        long threshold = 0;

        int saverStatus = getBandwidthSaverStatus();

        switch (saverStatus){
            case 0: {
                return true;
            }

            case 2: {
                NetworkStatus networkStatus = PlatformFactory.createNetworkStatus();
                boolean isWifiConnected = networkStatus.isWiFiConnected();

                threshold = customization.getMaxAllowedFileSizeThresholdForBWS();

                boolean isFileSizeBelowThreshold = (fileSize <= threshold);
                boolean isMobileConn = (transferPolicy == NetworkTransferPolicy.TRANSFER_POLICY_3G) ? true : false;

                return isWifiConnected || isFileSizeBelowThreshold || isMobileConn;
            }
            default: return isPolicyBandwidthCompliant(transferPolicy, fileSize);
           
        }
    }

}
