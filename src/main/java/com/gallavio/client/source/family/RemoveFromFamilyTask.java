/*
 * Asks the server to remove one item, identified by its guid, from the family hub. run stores its
 * outcome in lastErrorCode, which the reschedule and completion hooks read afterwards. An
 * IOException gives a retry time, and only a run that ends with no error runs the success
 * callback. A failure sends no notification.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.engine.BasicTask;
import com.gallavio.client.engine.DefaultRescheduleStrategyProvider;
import com.gallavio.client.engine.RescheduleStrategyProvider;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * Removes one item from the family hub with a "family/remove-item" call. A network failure
 * reschedules the task; the success callback runs only when the server removed the item.
 */
public class RemoveFromFamilyTask extends BasicTask {

    private static final String TAG_LOG = RemoveFromFamilyTask.class.getSimpleName();

    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

    private final Long itemId;
    private final Table metadata;
    private final Configuration configuration;
    protected final RescheduleStrategyProvider rescheduleStrategyProvider;

    /**
     * Set by run; it is NONE after a successful run.
     */
    private int lastErrorCode = ERROR_CODE_NONE;
    private Runnable taskSucceededCallback;

    /**
     * @param itemId the local id of the item in metadata, a family items table; the family table
     *               itself is updated by the caller's success callback
     */
    public RemoveFromFamilyTask(Long itemId, Table metadata, Configuration configuration,
            Localization localization, RefreshablePluginManager refreshablePluginManager) {
        this.itemId = itemId;
        this.metadata = metadata;
        this.configuration = configuration;
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    public void setTaskSucceededCallback(Runnable taskSucceededCallback) {
        this.taskSucceededCallback = taskSucceededCallback;
    }

    @Override
    public void run() {
        // Reset so that a retried run is judged only on its own outcome.
        lastErrorCode = ERROR_CODE_NONE;
        try {
            JSONArray items = new JSONArray();
            // The body sent is {"data":{"items":[guid]}}, an array holding the single guid looked
            // up for itemId.
            items.put(MediaMetadataUtils.getGuidFromLuid(itemId, metadata));
            JSONObject data = new JSONObject();
            data.put("items", items);
            JSONObject root = new JSONObject();
            root.put("data", data);

            JSONObject response = createSapiHandler().query("family", "remove-item", null, null, root, "POST");
            if (response != null && response.has("error")) {
                Log.error(TAG_LOG, "Removing from the family hub failed: " + response.optJSONObject("error"));
                lastErrorCode = ERROR_CODE_GENERIC;
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to remove item " + itemId + " from the family hub", e);
            // An IOException gets the network code, which is retried. Any other exception gets the
            // generic code and is not retried, just like an error key in the response.
            lastErrorCode = e instanceof IOException ? ERROR_CODE_NETWORK : ERROR_CODE_GENERIC;
        }
    }

    @Override
    public String getId() {
        // The class name with the item id appended; for example, id 42 gives the name plus "42",
        // so there is one id per item.
        return RemoveFromFamilyTask.class.getName() + itemId;
    }

    @Override
    public long getNextSuggestedRescheduleTime(int numErrorRetries, Throwable lastThrowable) {
        // A retry delay only after a network failure, and -1 otherwise.
        if (rescheduleStrategyProvider != null && lastErrorCode == ERROR_CODE_NETWORK) {
            return rescheduleStrategyProvider.computeNextRescheduleTime(numErrorRetries);
        }
        return -1L;
    }

    @Override
    public void onTaskCompleted() {
        super.onTaskCompleted();
        // Failures end silently here with no notification; the callback runs only when the last
        // run left no error.
        if (lastErrorCode == ERROR_CODE_NONE && taskSucceededCallback != null) {
            taskSucceededCallback.run();
        }
    }

    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }
}
