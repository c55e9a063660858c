/*
 * Builds the user-facing result of a refresh. On construction it works out one localized error
 * message and stores it as the detailed message. The message comes first from the folder-sync
 * error code, and otherwise from the metadata status code in the last report of each refreshed
 * plugin. sendIfFailed then sends this notification when a message was found, or a success
 * notification instead. Localization, customization and configuration are read from the controller
 * once and are used only while choosing the message.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.sync.SyncReport;
import com.gallavio.util.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

public class RefreshNotification extends ErrorNotification {

    /**
     * Maps each refreshed plugin to its source reports. Only the last report in each vector is
     * read, through its metadata report. When null, only the folder-sync code decides the message.
     */
    private final Hashtable<RefreshablePlugin, Vector<GallavioSourceReport>> sourceReports;
    private final int foldersSyncErrorCode;
    private final Localization localization;
    private final Customization customization;
    private final Configuration configuration;

    public RefreshNotification(Hashtable<RefreshablePlugin, Vector<GallavioSourceReport>> sourceReports, int foldersSyncErrorCode, Controller controller) {
        super();
        this.sourceReports = sourceReports;
        this.foldersSyncErrorCode = foldersSyncErrorCode;
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();
        this.setPersistence(PersistenceType.TEMPORARY);
        this.setActionName(localization.getLanguage("notification_action_update"));
        // The message is computed once here, so reports or codes changed later do not alter it; it
        // is null when no error is found.
        this.setDetailedMessage(getErrorMessage());

    }

    /**
     * A null or empty detailed message counts as success. For example, folder code NONE with every
     * metadata status 128 sends SuccessNotification.sendNew() and not this notification.
     */
    public void sendIfFailed() {
        if (StringUtil.isNotNullNorEmpty(getDetailedMessage())) {
            send();
        } else {
            SuccessNotification.sendNew();
        }
    }

    private String getErrorMessage() {
        // Folder-sync errors take precedence: when that code yields a message, the source reports
        // are never examined.
        String errorMessage = getErrorMessageFromFoldersSync();
        if (StringUtil.isNotNullNorEmpty(errorMessage)) {
            return errorMessage;
        }

        if (sourceReports == null) {
            return null;
        }

        // Hashtable iteration has no fixed order, so when several plugins failed with different
        // codes, which message wins is not fixed; the loop keeps the first non-empty one. Each
        // vector must be non-empty, because lastElement throws NoSuchElementException on an empty
        // Vector. Reports without a metadata report are skipped.
        for (Vector<GallavioSourceReport> reports : sourceReports.values()) {
            SyncReport s = reports.lastElement().getMetadataReport();
            if (s != null) {
                int statusCode = s.getStatusCode();
                errorMessage = getErrorMessage(statusCode);
                if (StringUtil.isNotNullNorEmpty(errorMessage)) {
                    break;
                }
            }
        }

        // Without a break this holds the last lookup's result, which is null or empty, so
        // sendIfFailed treats it as success.
        return errorMessage;
    }

    private String getErrorMessageFromFoldersSync() {
        String errorMessage = null;
        // NONE, NOT_SUPPORTED and CANCELLED give no message, so those outcomes let source errors
        // decide. Codes not listed in this chain also give null.
        if (foldersSyncErrorCode == FolderSyncTask.ERROR_CODE_NONE
                || foldersSyncErrorCode == FolderSyncTask.ERROR_CODE_NOT_SUPPORTED
                || foldersSyncErrorCode == FolderSyncTask.ERROR_CODE_CANCELLED) {
            errorMessage = null;
        } else if (foldersSyncErrorCode == FolderSyncTask.ERROR_CODE_NETWORK) {
            errorMessage = localization.getLanguage("status_network_error");
        } else if (foldersSyncErrorCode == FolderSyncTask.ERROR_CODE_PAYMENT_REQUIRED) {
            errorMessage = localization.getLanguage("status_payment_required");
        } else if (foldersSyncErrorCode == FolderSyncTask.ERROR_CODE_FORBIDDEN) {
            errorMessage = localization.getLanguage("status_user_disabled");
        }
        return errorMessage;
    }

    /**
     * Any status other than 128 goes to the switch, which itself returns null for codes it does
     * not list.
     */
    private String getErrorMessage(int statusCode) {
        String errorMessage = null;
        // 128 is a successful status
        if (statusCode == 128) {
            errorMessage = null;
        } else {
            errorMessage = getDetailedMessageFromStatusCode(statusCode);
        }
        return errorMessage;
    }

    private String getDetailedMessageFromStatusCode(int statusCode) {

        String detailedMessage = null;
        // Several codes share one text: 131, 136, 143, 144 and 145 all give the network error.
        // Unlisted codes fall to the default null and are treated as success.
        switch (statusCode) {
            case 131:
            case 136:
            case 143:
            case 144:
            case 145:
                detailedMessage = localization.getLanguage("status_network_error");
                break;
            case 130:
                detailedMessage = localization.getLanguage("status_user_disabled");
                break;
            case 157:
                detailedMessage = localization.getLanguage("status_payment_required");
                break;
            case 153:
                // For 153 the subscription wording needs both the configuration flag and the
                // customization button. Otherwise the wording depends on whether the server
                // capabilities report the trash feature.
                if (configuration.getSubscriptionsEnabled() && customization.isSubscriptionButtonAvailable()) {
                    detailedMessage = localization.getLanguage("status_quota_exceeded_subscriptions_enabled");
                } else {
                    try {
                        ServerCaps caps = ServerCaps.from(configuration);
                        if (caps.isSupported(ServerCaps.Feature.TRASH)) {
                            detailedMessage = localization.getLanguage("status_quota_exceeded_trash_feature");
                        } else {
                            detailedMessage = localization.getLanguage("status_quota_exceeded");
                        }
                    } catch (UnknownSapiVersionException e) {
                        detailedMessage = localization.getLanguage("status_quota_exceeded");
                        e.printStackTrace();
                    }
                    
                }
                break;
            case 154:
                detailedMessage = localization.getLanguage("status_no_space_on_device");
                break;
            case 158:
                detailedMessage = localization.getLanguage("status_local_storage_error");
                break;
            case 156:
                detailedMessage = localization.getLanguage("status_sd_card_unavailable");
                break;
            case 155:
                detailedMessage = localization.getLanguage("status_not_supported");
                break;
            case 146:
                detailedMessage = localization.getLanguage("status_connection_blocked");
                break;
            default:
                detailedMessage = null;
                break;
        }
        return detailedMessage;
    }

}
