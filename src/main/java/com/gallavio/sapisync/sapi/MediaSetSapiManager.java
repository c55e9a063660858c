/*
 * Builds the JSON body of a media set and hands it to the base class call, which returns the
 * landing page answer. Items are sent as a list of guids with an optional description, and a label
 * is sent as its numeric id. Any failure is logged and turned into null.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.source.Label;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.List;

/**
 * Media sets for servers from SAPI 19.5 on: the server writes the description of the set when the
 * user gives none.
 */
public class MediaSetSapiManager extends BaseMediaSetSapiManager {

    private static final String TAG_LOG = "MediaSetSapiManager";

    public MediaSetSapiManager(SapiHandler sapiHandler) {
        super(sapiHandler);
    }

    @Override
    public MediaSetLandingPageResponse saveMediaSetForItems(List<String> itemsGuid) {
        // Passing null leaves out the description key, so the server writes one.
        return saveMediaSetForItems(itemsGuid, null);
    }

    @Override
    public MediaSetLandingPageResponse saveMediaSetForItems(List<String> itemsGuid, String text) {
        try {
            JSONArray items = new JSONArray();
            for (String item : itemsGuid) {
                items.put(item);
            }
            JSONObject set = new JSONObject();
            // Null or empty text is also left out; text "Trip" with guids a and b gives
            // {"description":"Trip","items":["a","b"]}.
            if (!StringUtil.isNullOrEmpty(text)) {
                set.put("description", text);
            }
            set.put("items", items);
            return callMediaSetSapi(wrap(set));
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error saving the media set", e);
        }
        return null;
    }

    @Override
    public MediaSetLandingPageResponse saveMediaSetForLabel(Label label) {
        try {
            JSONObject set = new JSONObject();
            // The guid is sent as a number, so a guid that is not a decimal long throws
            // NumberFormatException and the method returns null.
            set.put("labelid", Long.valueOf(label.getGuid()));
            return callMediaSetSapi(wrap(set));
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error saving the media set", e);
        }
        return null;
    }

    private JSONObject wrap(JSONObject set) throws Exception {
        // Every body is nested as {"data":{"set":...}}.
        JSONObject data = new JSONObject();
        data.put("set", set);
        JSONObject json = new JSONObject();
        json.put("data", data);
        return json;
    }
}
