package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.SSOIDListener;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

/**
 * Asks the server a single sign-on id of the user (GET sso?action=get), that lets an external page
 * (the upgrade portal) know the user, and hands it to the listener with its expiration time:
 * result 0 on success, 1 on error.
 */
public class GetSSOIDTask implements Runnable {

    private static final String TAG_LOG = GetSSOIDTask.class.getSimpleName();

    private final SSOIDListener listener;
    private final Configuration configuration;

    public GetSSOIDTask(SSOIDListener listener, Configuration configuration) {
        this.listener = listener;
        this.configuration = configuration;
    }

    @Override
    public void run() {
        String ssoId = null;
        try {
            SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
            JSONObject response = sapiHandler.query("sso", "get", null, null, null, "GET");
            if (response == null || response.has("error")) {
                Log.error(TAG_LOG, "Cannot get the SSO id: " + response);
                listener.setResult(1);
            } else {
                JSONObject data = response.getJSONObject("data");
                ssoId = data.getString("ssoid");
                listener.setTimestamp(data.optLong("expirationtime"));
                listener.setResult(0);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot get the SSO id", e);
            listener.setResult(1);
        }
        listener.getSSOID(ssoId);
    }
}
