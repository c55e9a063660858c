/*
 * Handles the label picker's result by handing its items to an AddToLabelHandler.
 * onLabelPickerResult checks the request and result codes, then takes one of two paths depending
 * on which extra the intent carries: an existing label or the name for a new label. Both paths
 * build a handler for the refreshable plugin whose id is in the intent. They pass it the item ids
 * parsed from the string list extra and the PARAM_BWS_FORCED flag, which defaults to false.
 */
package com.gallavio.android;

import android.app.Activity;
import android.content.Intent;

import com.gallavio.client.controller.AddToLabelHandler;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.ui.Screen;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Acts on the result of the label picker: the items it was given (PARAM_ITEMS_TO_ADD) go to the
 * label chosen, or to a new label with the name typed.
 */
public class ActivityResultUtils {

    /** The result of the picker started with AddToLabelHandler.PICK_LABEL_REQUEST_CODE, acted on. */
    public static void onLabelPickerResult(int requestCode, int resultCode, Intent data, Screen screen, Controller controller) {
        // Other request codes and cancelled results are ignored. An OK result must carry an
        // intent, because data is read without a null check.
        if (requestCode == AddToLabelHandler.PICK_LABEL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // When both extras are present, the selected label wins and no new label is created.
            // When neither is present, nothing happens.
            if (data.hasExtra("RESULT_LABEL_SELECTED")) {
                addItemsToLabelWithDataFromExtra(data, screen, controller);
            } else if (data.hasExtra("RESULT_CREATE_NEW_LABEL")) {
                createNewLabelWithDataFromExtra(data, screen, controller);
            }
        }
    }

    public static void addItemsToLabelWithDataFromExtra(Intent data, Screen screen, Controller controller) {
        // The label travels as a Serializable extra and is cast back here.
        Label label = (Label) data.getSerializableExtra("RESULT_LABEL_SELECTED");
        createAddToLabelHandler(data, controller).AddToLabelWithoutPicker(getItemIds(data), label,
                data.getBooleanExtra("PARAM_BWS_FORCED", false), screen);
    }

    public static void createNewLabelWithDataFromExtra(Intent data, Screen screen, Controller controller) {
        String name = data.getStringExtra("RESULT_CREATE_NEW_LABEL");
        createAddToLabelHandler(data, controller).createNewLabelWithItems(getItemIds(data), name,
                data.getBooleanExtra("PARAM_BWS_FORCED", false), screen);
    }

    private static AddToLabelHandler createAddToLabelHandler(Intent data, Controller controller) {
        // A missing plugin id extra falls back to 0.
        RefreshablePlugin plugin = controller.getRefreshablePluginManager()
                .getRefreshablePlugin(data.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));
        return new AddToLabelHandler(plugin, controller);
    }

    private static Vector<Long> getItemIds(Intent data) {
        Vector<Long> itemIds = new Vector<Long>();
        // Ids travel as decimal strings: ["12","7"] becomes [12, 7]. A missing list gives an empty
        // vector. A non-numeric entry makes Long.valueOf throw NumberFormatException.
        ArrayList<String> items = data.getStringArrayListExtra("PARAM_ITEMS_TO_ADD");
        if (items != null) {
            for (String item : items) {
                itemIds.add(Long.valueOf(item));
            }
        }
        return itemIds;
    }
}
