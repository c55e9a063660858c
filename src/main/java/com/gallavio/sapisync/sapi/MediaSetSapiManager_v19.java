/*
 * Saves media sets using the request shape of the older server and sends them through the
 * inherited callMediaSetSapi. An item set gets either the caller's text or a localized default
 * description that includes the item count and the user's visible name. A label set gets the
 * label's name and its numeric id. Any exception, from building the request or from the call, is
 * logged and the method returns null.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.entity.MediaSetLandingPageResponse;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.List;

public class MediaSetSapiManager_v19  extends BaseMediaSetSapiManager {
    private static final String TAG_LOG = "MediaSetSapiManager_v19";

    /**
     * These three fields are used only to build the default description when no text is supplied.
     */
    private final Localization localization;
    private final Configuration configuration;
    private final RefreshablePlugin refreshablePlugin;

    public MediaSetSapiManager_v19(SapiHandler sapiHandler, Localization localization,
                                   Configuration configuration, RefreshablePlugin refreshablePlugin) {
        super(sapiHandler);
        this.localization = localization;
        this.configuration = configuration;
        this.refreshablePlugin = refreshablePlugin;
    }

    @Override
    public MediaSetLandingPageResponse saveMediaSetForItems(List<String> itemsGuid) {
        // With null text, the default localized description is used.
        return saveMediaSetForItems(itemsGuid, null);
    }

    @Override
    public MediaSetLandingPageResponse saveMediaSetForItems(List<String> itemsGuid, String text) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "saveMediaSetForItems");
        }

        try {
            // The request body has the shape {"data":{"set":{"description":..., "items":[...]}}}.
            JSONObject json = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject set = new JSONObject();

            JSONArray items = new JSONArray();
            for (String item : itemsGuid) {
                items.put(item);
            }

            if (!StringUtil.isNullOrEmpty(text)) {
                set.put("description", text);
            } else {
                // The plugin is needed only when no text is supplied. The exception thrown here is
                // caught below, so the caller gets null.
                if (refreshablePlugin == null) {
                    throw new IllegalArgumentException("refreshablePlugin cannot be null");
                }
                // The localized template is looked up by key, the plugin's tag and the number of
                // items; its ${USER} placeholder is then replaced with the user's visible name.
                String descriptionString = localization.getLanguageWithNumber("share_via_email_description",
                        refreshablePlugin.getTag(), itemsGuid.size());
                String username = ProfileHelper.getVisibleName(configuration);

                descriptionString = StringUtil.replaceAll(descriptionString, "${USER}", username);

                set.put("description", descriptionString);
            }
            set.put("items", items);
            data.put("set", set);
            json.put("data", data);

            return callMediaSetSapi(json);

        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error creating the JSON request", e);
        }
        return null;
    }

    /**
     * Uses the label name as the description and sends the label GUID as a Long. A non-numeric
     * GUID throws NumberFormatException, which is caught, so the method returns null.
     */
    @Override
    public MediaSetLandingPageResponse saveMediaSetForLabel(Label label) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "saveMediaSetForLabel");
        }

        try {
            JSONObject json = new JSONObject();
            JSONObject data = new JSONObject();
            JSONObject set = new JSONObject();

            set.put("description", label.getName());
            set.put("labelid", Long.valueOf(label.getGuid()));

            data.put("set", set);
            json.put("data", data);

            return callMediaSetSapi(json);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error creating the JSON request", e);
        }

        return null;
    }
}
