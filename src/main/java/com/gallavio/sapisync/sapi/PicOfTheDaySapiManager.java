/*
 * Calls the pic-of-the-day SAPI resource with the action get or import, and returns the item
 * object found under data.item in the answer. Reading the pick throws on failure, while the import
 * logs the failure and returns null.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.util.Log;

public class PicOfTheDaySapiManager implements IPicOfTheDaySapiManager {

    private static final String TAG_LOG = PicOfTheDaySapiManager.class.getSimpleName();

    private final SapiHandler sapiHandler;

    /**
     * Builds a handler on the app configuration and its credentials provider, so the calls use the
     * configured server and session.
     */
    public static PicOfTheDaySapiManager getNewInstance() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return new PicOfTheDaySapiManager(new SapiHandler(configuration, configuration.getCredentialsProvider()));
    }

    public PicOfTheDaySapiManager(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    @Override
    public JSONObject getPicOfTheDay() throws Exception {
        JSONObject response = sapiHandler.query("media/picoftheday", "get", null, null, null, "GET");
        if (response == null || SapiResultError.hasError(response)) {
            // When an error can be read from the response, it is thrown as a SapiException;
            // otherwise a generic exception is thrown.
            throw SapiResultError.extractFromSapiResponse(response) != null
                    ? SapiResultError.extractFromSapiResponse(response).toSapiException()
                    : new Exception("Empty pic of the day response");
        }
        // A response without data or item makes getJSONObject throw JSONException.
        return response.getJSONObject("data").getJSONObject("item");
    }

    @Override
    public JSONObject importPicOfTheDay() {
        try {
            JSONObject response = sapiHandler.query("media/picoftheday", "import", null, null, null, "POST");
            if (response == null || SapiResultError.hasError(response)) {
                Log.error(TAG_LOG, () -> "Cannot import the pic of the day: " + SapiResultError.extractFromSapiResponse(response));
                return null;
            }
            return response.getJSONObject("data").getJSONObject("item");
        } catch (Exception e) {
            // Network errors and malformed answers also end here, so callers only ever see null.
            Log.error(TAG_LOG, () -> "Cannot import the pic of the day", e);
            return null;
        }
    }
}
