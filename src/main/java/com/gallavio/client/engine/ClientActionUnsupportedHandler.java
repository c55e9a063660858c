/*
 * Logs the path of a client-action uri that no action matched. It stores the whole uri as the
 * UNSUPPORTED_COMMAND global property.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.net.URI;

/**
 * A link the app does not know: it is only recorded.
 */
public class ClientActionUnsupportedHandler implements ClientActionUrlManager.ClientActionHandler {

    private static final String TAG_LOG = ClientActionUnsupportedHandler.class.getSimpleName();

    @Override
    public void handle(URI uri) {
        Log.info(TAG_LOG, "Unsupported client action " + uri.getPath());
        Controller.getGlobalProperties().put(Controller.GlobalProperty.UNSUPPORTED_COMMAND, uri.toString());
    }
}
