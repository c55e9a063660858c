/*
 * Base for media set managers: a subclass builds the request and calls callMediaSetSapi, which
 * POSTs it to media/set with action save.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.util.Log;

/**
 * Sends a set request, {"data":{"set":{...}}}, and reads the landing page of the new set from
 * data.url and data.id.
 */
public abstract class BaseMediaSetSapiManager implements IMediaSetSapiManager {

    private static final String TAG_LOG = "BaseMediaSetSapiManager";

    protected final SapiHandler sapiHandler;

    public BaseMediaSetSapiManager(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    /**
     * Returns null after logging when the answer is null or holds an error. A missing data object
     * or url throws JSONException to the caller, and a missing id gives null.
     */
    protected MediaSetLandingPageResponse callMediaSetSapi(JSONObject request) throws Exception {
        JSONObject response = sapiHandler.query("media/set", "save", null, null, request, "POST");
        if (response == null || SapiResultError.hasError(response)) {
            Log.error(TAG_LOG, () -> "Cannot save the media set: " + SapiResultError.extractFromSapiResponse(response));
            return null;
        }
        JSONObject data = response.getJSONObject("data");
        return new MediaSetLandingPageResponse(data.getString("url"), data.optString("id", null));
    }
}
