/*
 * Asks the server to start transcoding one video item and records the outcome. run resets the
 * error state. For a positive local id, it looks up the item's GUID in the plugin's metadata table
 * and POSTs it to the "transcode" action of "media/video". When the request succeeds, it stores
 * transcoding status "P" for that GUID. Failures set hadErrors and lastErrorCode.
 * getNextSuggestedRescheduleTime reads that code, so only network failures get a reschedule time
 * from the default strategy.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import java.io.IOException;

public class TriggerTranscodingTask extends BasicTask {

    private static final String TAG_LOG = TriggerTranscodingTask.class.getSimpleName();

    /**
     * NONE holds until a failure in the current run. NETWORK marks an IOException; GENERIC marks
     * everything else, including a server error response.
     */
    public static final int ERROR_CODE_NONE = -1;
    public static final int ERROR_CODE_GENERIC = 1000;
    public static final int ERROR_CODE_NETWORK = 1001;

    /**
     * Local item id; run unboxes it, so it must not be null. Zero or negative skips the request
     * and records no error.
     */
    private final Long itemId;

    private RefreshablePlugin refreshablePlugin;
    private Configuration configuration;
    private Localization localization;
    private final RescheduleStrategyProvider rescheduleStrategyProvider;

    private boolean hadErrors;
    private int lastErrorCode;

    public TriggerTranscodingTask(Long itemId, RefreshablePlugin refreshablePlugin, Controller controller) {
        this.itemId = itemId;
        this.refreshablePlugin = refreshablePlugin;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
    }

    @Override
    public void run() {
        // Reset at every run so a retry does not keep the previous run's error code.
        hadErrors = false;
        lastErrorCode = ERROR_CODE_NONE;
        if (itemId > 0) {
            triggerTranscoding();
        }
    }

    private void triggerTranscoding() {
        JSONObject jsonBody = new JSONObject();
        JSONObject data = new JSONObject();

        Table itemsTable = refreshablePlugin.getMetadataTable();

        try {
            jsonBody.put("data", data);
            // The GUID is looked up from the local id through the metadata table, and again after
            // the request to key the status record.
            data.put("id", MediaMetadataUtils.getGuidFromLuid(itemId, itemsTable));

            SapiHandler sapiHandler = createSapiHandler();
            JSONObject sapiResult = sapiHandler.query("media/video", "transcode", null, null, jsonBody, "POST");
            // A null result counts as success; only a response with an "error" key fails. That
            // failure carries no exception, so it gets the generic code.
            if (sapiResult != null && sapiResult.has("error")) {
                triggerTranscodingFailed(null);
            } else { 
                new TranscodingRelation().createOrUpdateTranscodingStatus(MediaMetadataUtils.getGuidFromLuid(itemId, itemsTable), "P");
            }

        } catch (IOException e) {
            triggerTranscodingFailed(e);
        } catch (JSONException e) {
            triggerTranscodingFailed(e);
        } 
    }

    /**
     * Protected so a subclass can supply its own handler; a new one is made for each run.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    private void triggerTranscodingFailed(Exception e) {
        if (e != null) {
            Log.error(TAG_LOG, "Failed to trigger transcoding for item: " + this.itemId, e);
        } else {
            Log.error(TAG_LOG, "Failed to trigger transcoding for item: " + this.itemId);
        }
        hadErrors = true;
        // A null exception, as for a server error response, falls to the generic code.
        if (e instanceof IOException) {
            lastErrorCode = ERROR_CODE_NETWORK;
        } else {
            lastErrorCode = ERROR_CODE_GENERIC;
        }
    }

    @Override
    public String getId() {
        // No separator is added; for example, item 42 gives "TriggerTranscodingTask42".
        return new StringBuffer(TriggerTranscodingTask.class.getSimpleName()).append(itemId).toString();
    }

    @Override
    public long getNextSuggestedRescheduleTime(int rescheduleCount, Throwable exception) {
        if (rescheduleStrategyProvider != null) {
            // Only a network failure asks the provider for a delay based on the reschedule count.
            // Any other code, NONE after success included, returns -1, and the exception argument
            // is not consulted.
            if (lastErrorCode == ERROR_CODE_NETWORK) {
                return rescheduleStrategyProvider.computeNextRescheduleTime(rescheduleCount);
            }
        }
        return -1;
    }

}
