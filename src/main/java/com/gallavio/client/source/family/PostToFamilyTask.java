/*
 * Sends the server guids of a set of local items to the family hub in one request, then turns the
 * outcome into a notification or a callback. run stores its outcome in lastErrorCode, and
 * getNextSuggestedRescheduleTime and onTaskCompleted read that field afterwards, so both reflect
 * the latest run. An IOException is the only outcome that yields a reschedule time.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * Posts items already on the server to the family hub with one "family/add-item" call. A network
 * failure reschedules the task; any failure ends with an error notification, a success with the
 * success callback.
 */
public class PostToFamilyTask extends BasicTask {

    private static final String TAG_LOG = PostToFamilyTask.class.getSimpleName();

    /**
     * Outcome codes held in lastErrorCode; NONE means the last run succeeded or has not run yet.
     */
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

    private final Vector<Long> itemsIds;
    private final Table metadata;
    private final Configuration configuration;
    private final Localization localization;
    private final String sourceTag;
    protected final RescheduleStrategyProvider rescheduleStrategyProvider;

    /**
     * Written by run and read by the reschedule and completion hooks; it starts as NONE.
     */
    private int lastErrorCode = ERROR_CODE_NONE;
    private Runnable taskSucceededCallback;

    /**
     * @param itemsIds the local ids of the items in metadata, the table of the source sourceTag
     */
    public PostToFamilyTask(Vector<Long> itemsIds, Table metadata, Configuration configuration,
            Localization localization, String sourceTag) {
        this.itemsIds = itemsIds;
        this.metadata = metadata;
        this.configuration = configuration;
        this.localization = localization;
        this.sourceTag = sourceTag;
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    /**
     * Sets a callback run when all the items were posted.
     */
    public void setTaskSucceededCallback(Runnable taskSucceededCallback) {
        this.taskSucceededCallback = taskSucceededCallback;
    }

    @Override
    public void run() {
        // Reset on each run so a code left from an earlier failed attempt does not mark a retried,
        // successful run as failed.
        lastErrorCode = ERROR_CODE_NONE;
        try {
            JSONArray items = new JSONArray();
            // The local ids become server guids, and the body sent is
            // {"data":{"items":[guid,...]}}; for example, two items give an items array of two
            // guids.
            for (String guid : MediaMetadataUtils.getGuidsFromLuids(itemsIds, metadata)) {
                items.put(guid);
            }
            JSONObject data = new JSONObject();
            data.put("items", items);
            JSONObject root = new JSONObject();
            root.put("data", data);

            JSONObject response = createSapiHandler().query("family", "add-item", null, null, root, "POST");
            // Only a response carrying an "error" key counts as a server-side failure. Its error
            // object is logged and the generic code is set, which does not reschedule.
            if (response != null && response.has("error")) {
                Log.error(TAG_LOG, "Posting to the family hub failed: " + response.optJSONObject("error"));
                lastErrorCode = ERROR_CODE_GENERIC;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to post items to the family hub", e);
            // An IOException gets the network code, the only one that is retried; any other
            // exception gets the generic code.
            lastErrorCode = e instanceof IOException ? ERROR_CODE_NETWORK : ERROR_CODE_GENERIC;
        }
    }

    @Override
    public String getId() {
        // The id is the class name followed by each item id in order; for example, ids 4 and 7
        // give the class name plus "47", so a task for the same items in the same order gets the
        // same id.
        StringBuffer retValue = new StringBuffer(PostToFamilyTask.class.getName());
        for (Long itemId : itemsIds) {
            retValue.append(itemId);
        }
        return retValue.toString();
    }

    @Override
    public long getNextSuggestedRescheduleTime(int numErrorRetries, Throwable lastThrowable) {
        // Returns the provider's delay for this retry count only after a network failure, and -1
        // otherwise.
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {
            return rescheduleStrategyProvider.computeNextRescheduleTime(numErrorRetries);
        }
        return -1L;
    }

    @Override
    public void onTaskCompleted() {
        super.onTaskCompleted();
        if (lastErrorCode != ERROR_CODE_NONE) {
            // The details text takes the source tag and the item count, then its ${ERROR_DETAIL}
            // placeholder is replaced with the localized network or generic status text picked
            // from the error code.
            String details = localization.getLanguageWithNumber("family_wall_posting_failed_notification_details",
                    sourceTag, itemsIds.size());
            details = StringUtil.replaceAll(details, "${ERROR_DETAIL}", localization.getLanguage(
                    lastErrorCode == ERROR_CODE_NETWORK ? "status_network_error" : "status_generic_error"));
            ErrorNotification.newInstance(localization.getLanguage("notification_action_family_wall_posting"),
                    details, ErrorNotification.PersistenceType.PERMANENT).send();
        } else if (taskSucceededCallback != null) {
            taskSucceededCallback.run();
        }
    }

    /**
     * Protected so a subclass can supply its own handler.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }
}
