/*
 * Reads the "url" entry of the push data when built, and opens it through the display manager when
 * run.
 */
package com.gallavio.client.controller.push;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.Log;

import java.util.Map;

/**
 * Opens the url carried by the push message.
 */
public class OpenUrlPushHandler implements PushHandler {

    private static final String TAG_LOG = OpenUrlPushHandler.class.getSimpleName();

    private final String url;

    private OpenUrlPushHandler(String url) {
        this.url = url;
    }

    /**
     * A non-string value becomes text through toString, and a missing key leaves the url null.
     */
    public static OpenUrlPushHandler from(Map<String, ? extends Object> data) {
        Object url = data.get("url");
        return new OpenUrlPushHandler(url != null ? url.toString() : null);
    }

    @Override
    public void run() {
        // A message without a url is only logged and opens nothing.
        if (url == null) {
            Log.debug(TAG_LOG, "No url in the push message");
            return;
        }
        Controller.getInstance().getDisplayManager().nativeOpenUrl(url);
    }
}
