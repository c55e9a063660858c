package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.net.URI;

/**
 * Keeps the invitation of a shared label link (token, the label name when the link has it, and
 * the source types, none when the link has none); the main screen then opens the shared screen,
 * which asks to join.
 */
public class ClientActionJoinLabel implements ClientActionUrlManager.ClientActionHandler {

    private static final String TAG_LOG = ClientActionJoinLabel.class.getSimpleName();

    @Override
    public void handle(URI uri) {
        String token = ClientActionUrlManager.getQueryParameter(uri, "token");
        if (StringUtil.isNullOrEmpty(token)) {
            Log.error(TAG_LOG, "Label invitation without token");
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("joinLabelToken", token);
            String name = ClientActionUrlManager.getQueryParameter(uri, "sourceName");
            if (name != null) {
                json.put("sourceName", name);
            }
            String sourceTypes = ClientActionUrlManager.getQueryParameter(uri, "sourceTypes");
            json.put("sourceTypes", sourceTypes != null ? sourceTypes : "");
            Controller.getGlobalProperties().put(Controller.GlobalProperty.JOIN_LABEL, json.toString());
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Cannot keep the label invitation", e);
        }
    }
}
