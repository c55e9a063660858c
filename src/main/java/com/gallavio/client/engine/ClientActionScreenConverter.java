/*
 * Converts a back-end screen name into a screen id plus an argument Bundle; documents and family
 * both open the home screen and differ only in the widget id put in the bundle.
 */
package com.gallavio.client.engine;

import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.util.Pair;

/**
 * Class responsible to translate known screen descriptions received from the
 * back-end to screen IDs the app can handle
 */
public class ClientActionScreenConverter {
    /**
     * Names must match exactly and are case-sensitive, e.g. "Family" falls through to the default
     * branch.
     */
    private static final String MY_DEVICE = "mydevice";
    private static final String DOCUMENTS = "documents";
    private static final String FAMILY = "family";
    private static final String MY_CONNECTIONS = "myconnections";
    private static final String PLAN_SUBSCRIPTION = "plan-subscription";
    private static final String SETTINGS_UPLOAD = "settings-upload";

    /**
     * Unknown names give a null screen id with an empty bundle, so callers must check the first
     * value; a null action throws NullPointerException from the string switch.
     */
    public static Pair<Controller.ScreenID, Bundle> getScreenIdFromAction(String action) {
        Bundle args = new Bundle();
        Controller.ScreenID screenId;
        switch (action) {
            case MY_DEVICE:
                screenId = Controller.ScreenID.THIS_DEVICE_SELECTION_SCREEN_ID;
                break;
            case DOCUMENTS:
                screenId =Controller.ScreenID.HOME_SCREEN_ID;
                // Stored under "EXTRA_WIDGET_ID" as a Serializable, so the reader must use the
                // same key and getSerializable.
                args.putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.DOCS_WIDGET);
                break;
            case FAMILY:
                screenId = Controller.ScreenID.HOME_SCREEN_ID;
                args.putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.FAMILY_WIDGET);
                break;
            case MY_CONNECTIONS:
                screenId = Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID;
                break;
            case PLAN_SUBSCRIPTION:
                screenId = Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID;
                break;
            case SETTINGS_UPLOAD:
                screenId = Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID;
                break;
            default:
                screenId = null;
                break;
        }
        return new Pair<>(screenId, args);
    }
}
