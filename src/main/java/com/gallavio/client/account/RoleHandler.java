/*
 * Fetches the user's roles from the profile/role service and turns each JSON entry into a
 * UserRole. When the response carries an error, it is turned into a SapiException. That exception
 * holds the server's code and message when they can be read, and fixed fallback values otherwise.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RoleHandler {

    private static final String TAG_LOG = RoleHandler.class.getSimpleName();

    private SapiHandler sapiHandler;

    public RoleHandler(Configuration configuration) {
        this.sapiHandler = createSapiHandler(configuration);
    }

    protected SapiHandler createSapiHandler(Configuration configuration) {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    public List<UserRole> getRoles() throws SapiException, IOException, JSONException {
        // A GET call with no parameters, filters or body.
        JSONObject response = sapiHandler.query("profile/role", "get", null, null, null, "GET");
        final List<UserRole> roles = new ArrayList<>();

        if (SapiResultError.hasError(response)) {
            checkErrorsAndThrowException(response);
        }

        JSONObject mdata = response.getJSONObject("data");

        // Missing data gives an empty list rather than null, and the roles keep the order of the
        // array.
        if (mdata != null) {
            JSONArray array = mdata.getJSONArray("roles");
            for (int i = 0; i < array.length(); i++) {
                roles.add(UserRole.from(array.getJSONObject(i)));
            }
        }
        return roles;
    }

    private void checkErrorsAndThrowException(JSONObject response) throws SapiException {
        // Fallback code and message, used when the error object cannot be read.
        String code = "PRO-1000";
        String message = "Unknown error in profile handling";

        try {
            JSONObject error = response.getJSONObject("error");
            Log.error(TAG_LOG, "Error trying to get user role: " + error.toString());
            code = error.getString("code");
            message = error.getString("message");
        } catch (Exception e) {
            Log.error(TAG_LOG, "An error occurred getting the user role, but response was unparsable (" + response + ")");
        }
        // Reached on every path, so this method always throws.
        throw new SapiException(code, message);
    }
}
