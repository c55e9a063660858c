package com.gallavio.client.configuration;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.ServerUrlProvider;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * A Handler for retrieving a JSON object with relevant information from server.
 * <br>
 * The system information contains the loginfields structure, which dictates which fields of a login form
 * need to be displayed.
 */
public class SystemInformationHandler {

    private static final String TAG_LOG = SystemInformationHandler.class.getSimpleName();

    private SapiHandler sapiHandler;


    public SystemInformationHandler(ServerUrlProvider serverUrlProvider) {

        sapiHandler = new SapiHandler(serverUrlProvider, null);
    }

    /**
     * Retrieves a JSON object containing the system information from server.
     *
     * <br>
     * @return the JSON object returned by the server
     * @throws IOException for connection problems
     * @throws JSONException for problems encountered while parsing the response
     */
    public JSONObject getSystemInformationFromServer() throws IOException, JSONException {

        JSONObject responseJSON = null;

        String endpointURL = "system/information";
        String method = "get";

        // Sends a GET to "system/information" with the other arguments null. Connection and parse
        // failures propagate to the caller.
        responseJSON = sapiHandler.query(endpointURL, method, null,null, null, "GET");

        // This guard means the whole response is only turned into a string when that log level is
        // enabled.
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Response is: " + responseJSON);
        }
        return responseJSON;
    }

}
