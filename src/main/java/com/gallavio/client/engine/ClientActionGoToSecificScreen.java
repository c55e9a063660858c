package com.gallavio.client.engine;

import android.os.Bundle;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;
import com.gallavio.util.Pair;

import java.net.URI;

/**
 * Keeps the screen named by the "action" parameter of the link; the home screen opens it once it
 * has settled the storage permission.
 */
public class ClientActionGoToSecificScreen implements ClientActionUrlManager.ClientActionHandler {

    private static final String TAG_LOG = ClientActionGoToSecificScreen.class.getSimpleName();

    @Override
    public void handle(URI uri) {
        String action = ClientActionUrlManager.getQueryParameter(uri, "action");
        if (action == null) {
            Log.error(TAG_LOG, "Screen action without screen");
            return;
        }
        Pair<Controller.ScreenID, Bundle> screen = ClientActionScreenConverter.getScreenIdFromAction(action);
        if (screen.getLeft() == null) {
            Log.error(TAG_LOG, "Unknown screen " + action);
            return;
        }
        Controller.getGlobalProperties().put(Controller.GlobalProperty.GOTO_SCREEN, action);
    }
}
