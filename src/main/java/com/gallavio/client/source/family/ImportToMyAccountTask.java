/*
 * Imports native-device items into the user's account by sending one "media/import" POST per item
 * through a fresh SapiHandler, adding the offline folder's guid when one is available. Items that
 * succeed are removed from a pending list that persists across runs, so a later run of the same
 * task attempts only the items that failed before. A reschedule is requested only when the last
 * failure of a run was a network error. After each run, one monitor report is sent for each
 * media-type tag gathered from imported items. On completion, a success or failure notification is
 * sent, and the optional callback runs if the final run had no failures.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.notification.SuccessNotification;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ImportToMyAccountTask extends BasicTask {

    private static final String TAG_LOG = ImportToMyAccountTask.class.getSimpleName();

    /**
     * Returned by importSingleItem on success. The positive codes below classify failures, and the
     * last of them is kept in lastErrorCode.
     */
    public static final int ERROR_CODE_NONE = -1; /// No error

    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;
    /**
     * Chosen when the server's error object carries the code "MED-1007". This code selects the
     * quota messages in getDetailedMessageFromErrorCode.
     */
    public static final int ERROR_CODE_SERVER_FULL = 1002;

    private final Configuration configuration;
    private final Localization localization;
    private final Customization customization;
    private final DisplayManager displayManager;
    private final RefreshablePluginManager refreshablePluginManager;
    private final Folders folders;
    /**
     * Created in the constructor as a DefaultRescheduleStrategyProvider. It is consulted only for
     * network errors.
     */
    protected final RescheduleStrategyProvider rescheduleStrategyProvider;

    // during task run, existence of List<String> sources will keep all import source items.
    private List<String> sources = new ArrayList<String>();

    private Vector<Long> itemsIds;  // these are the item-ids for the item on the native device (not on DL)
    /**
     * Stays null until the first run, then holds the items still to be imported. getId keeps using
     * itemsIds, so the task id does not change as items succeed.
     */
    private Vector<Long> pendingItemsIds;
    private boolean hadErrors;
    private int failedCount;
    /**
     * Read after run() by getNextSuggestedRescheduleTime and by the failure notification text.
     */
    private int lastErrorCode;
    private Table metadata;

    private Runnable taskSucceededCallback;
    
    public Vector<Long> getItemsIds() {
        return itemsIds;
    }

    /**
     * Constructs a new task for importing the given items into the user's account
     */
    public ImportToMyAccountTask(Vector<Long> itemsIds, Table metadata, Configuration configuration,
            Localization localization, Customization customization,
            RefreshablePluginManager refreshablePluginManager, Folders folders,
            DisplayManager displayManager) {
        this.itemsIds = itemsIds;
        this.metadata = metadata;
        this.configuration = configuration;
        this.localization = localization;
        this.customization = customization;
        this.displayManager = displayManager;
        this.refreshablePluginManager = refreshablePluginManager;
        this.folders = folders;

        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    /**
     * Sets a callback that will be invoked in the event of successfully importing all of the items
     * in the task.
     */
    public void setTaskSucceededCallback(Runnable taskSucceededCallback) {
        this.taskSucceededCallback = taskSucceededCallback;
    }

    @Override
    public void run() {
        // Reset per run, so the failure count and notification describe only the items attempted
        // in this run. lastErrorCode ends up holding the code of the last item that failed.
        failedCount = 0;
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;

        // Only the first run copies itemsIds. Later runs reuse this vector, which by then holds
        // only the earlier failures.
        if (pendingItemsIds == null) {
            pendingItemsIds = new Vector<Long>(itemsIds);
        }

        // Successes are collected here and removed after the loop, because removing from the
        // Vector inside the for-each loop would throw ConcurrentModificationException.
        Vector<Long> succeededOnes = new Vector<Long>();
        for (Long itemId : pendingItemsIds) {
            int errorCode = importSingleItem(itemId);
            if (errorCode != ERROR_CODE_NONE) {
                lastErrorCode = errorCode;
                hadErrors = true;
                failedCount++;
            } else {
                succeededOnes.add(itemId);

                // Get source name for each imported item
                String sourceName = getSourceName(itemId, metadata);
                if (sourceName != null) {
                    if (!sources.contains(sourceName)) {
                        sources.add(sourceName);
                    }
                }
            }
        }
        // Example: if pending is [1, 2, 3] and only 2 fails, pending becomes [2] for the next run.
        pendingItemsIds.removeAll(succeededOnes);

        // Sends one report per distinct tag, not one per item. It runs even when every import
        // failed, using tags from earlier runs.
        for (String source : sources) {
            HashMap<String, String> monitorParams = new HashMap<String, String>();
            monitorParams.put(localization.getLanguage("monitor_tag_item"), source);
            monitorParams.put(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_family_import"));
            displayManager.reportToMonitor(localization
                    .getLanguage("monitor_tag_family_hub"), monitorParams);
        }
    }

    /**
     * Looks up the item's media type in the metadata table and returns the tag of the matching
     * MediaTypePlugin, or null when no plugin matches.
     */
    private static String getSourceName(Long itemId, Table mediaTable) {
        String mediaType = FamilyItemsMetadata.getItemMediaType(itemId, mediaTable);
        MediaTypePlugin plugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);
        if (plugin != null) {
            return plugin.getTag();
        }
        return null;
    }

    @Override
    public String getId() {
        // Appends each id to the class name with no separator. For example, ids 12 and 3 give the
        // class name followed by "123".
        StringBuffer retValue = new StringBuffer(ImportToMyAccountTask.class.getName());
        for (Long itemId : itemsIds) {
            String id = itemId + "";
            retValue.append(id);
        }
        return retValue.toString();
    }

    /**
     * Returns ERROR_CODE_NONE on success, ERROR_CODE_SERVER_FULL for "MED-1007",
     * ERROR_CODE_NETWORK for an IOException, and ERROR_CODE_GENERIC for any other error or
     * exception.
     */
    private int importSingleItem(Long itemId) {
        try {
            Folder f = getOfflineFolder();
            Vector<String> values = new Vector<String>();
            values.add("id=" + MediaMetadataUtils.getGuidFromLuid(itemId, metadata));
            // The folder is re-read for every item. Without an offline folder or with an empty
            // guid, the request carries only the item id.
            if (f != null && StringUtil.isNotNullNorEmpty(f.getGuid())) {
                values.add("folderid=" + f.getGuid());
            }

            SapiHandler sh = createSapiHandler();
            JSONObject ql = sh.query("media", "import",
                    values, null, null, "POST");
            // A null response or a response without an "error" key counts as success.
            if (ql != null && ql.has("error")) {
                JSONObject errorObject = ql.getJSONObject("error");
                String errorCode = errorObject.optString("code");
                if (errorCode != null && errorCode.equals("MED-1007")) {
                    return ERROR_CODE_SERVER_FULL;
                }
                return ERROR_CODE_GENERIC;
            } else {
                return ERROR_CODE_NONE;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to perform import action", e);
            // Only IOException maps to the network code, which is the only code that allows a
            // reschedule. JSON and other exceptions count as generic.
            if (e instanceof IOException) {
                return ERROR_CODE_NETWORK;
            } else {
                return ERROR_CODE_GENERIC;
            }
        }
    }

    private Folder getOfflineFolder() {
        Folder folder = null;
        if (folders != null) {
            folder = folders.retrieveOfflineFolder();
        }
        return folder;
    }

    @Override
    public long getNextSuggestedRescheduleTime(int numErrorRetries, Throwable lastThrowable) {
        // Reschedule only if there is a provider and a network error occurred
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {
            // Any other last error, including a network error followed by a later generic failure
            // in the same run, returns -1.
            return rescheduleStrategyProvider.computeNextRescheduleTime(numErrorRetries);
        }
        return -1L;
    }

    @Override
    public void onTaskCompleted() {
        super.onTaskCompleted();

        // Send the outcome notification
        sendNotificationMessage();
        
        // hadErrors reflects only the final run. The callback therefore fires once a retry has
        // imported all remaining items.
        if (!hadErrors && taskSucceededCallback != null) {
            taskSucceededCallback.run();
        }
    }

    /**
     * Overridable factory, called once per imported item.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    protected int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * Sends an error or success notification
     */
    private void sendNotificationMessage() {
        if (hadErrors) {
            sendFailureNotification();
        } else {
            SuccessNotification.sendNew();
        }
    }

    /**
     * Sends a failure notification message
     */
    private void sendFailureNotification() {
        ErrorNotification.newInstance(getFailureNotificationAction(),
                getFailureNotificationDetailsMessage(),
                ErrorNotification.PersistenceType.PERMANENT).send();
    }

    private String getFailureNotificationAction() {
        return localization.getLanguage("notification_action_family_wall_importing");
    }

    private String getFailureNotificationDetailsMessage() {
        // Builds the count-aware localized string for failedCount and fills ${ERROR_DETAIL} from
        // the last error code. For example, 3 failures whose last one was a network error embed
        // the status_network_error text.
        return StringUtil.replaceAll(
                localization.getLanguageWithNumber("family_wall_importing_failed_notification_details", failedCount),
                "${ERROR_DETAIL}", getDetailedMessageFromErrorCode(lastErrorCode));
    }

    /**
     * Network errors and generic errors each map to a single message. For a full server, the
     * subscriptions message wins when subscriptions are enabled and the button is available;
     * otherwise the message depends on server trash support.
     */
    protected String getDetailedMessageFromErrorCode(int errorCode) {
        String msgError;
        if (errorCode == ERROR_CODE_NETWORK) {
            msgError = localization.getLanguage("status_network_error");
        } else if (errorCode == ERROR_CODE_SERVER_FULL) {
            // Pick the quota message matching the available account options
            if (configuration.getSubscriptionsEnabled() && customization.isSubscriptionButtonAvailable()) {
                msgError = localization.getLanguage("status_quota_exceeded_subscriptions_enabled");
            } else {
                try {
                    ServerCaps serverCaps = ServerCaps.from(configuration);
                    if (serverCaps.isSupported(ServerCaps.Feature.TRASH)) {
                        msgError = localization.getLanguage("status_quota_exceeded_trash_feature");
                    } else {
                        msgError = localization.getLanguage("status_quota_exceeded");
                    }
                } catch (UnknownSapiVersionException e) {
                    // If the server API version cannot be determined, the plain quota message is
                    // used.
                    msgError = localization.getLanguage("status_quota_exceeded");
                }
            }
        } else {
            msgError = localization.getLanguage("status_generic_error");
        }
        return msgError;
    }
}
