package com.gallavio.util;

import com.gallavio.platform.HttpConnectionAdapter;

import java.io.IOException;

/**
 * HTTP checks on plain (not service API) urls.
 */
public class HttpUtil {

    private static final String TAG_LOG = "HttpUtil";

    /**
     * True when a HEAD request on url gets a 2xx or 3xx answer.
     */
    public static boolean isAvailable(String url) {
        HttpConnectionAdapter conn = null;
        try {
            conn = ConnectionManager.getInstance().openHttpConnection(url);
            conn.setRequestMethod("HEAD");
            conn.execute();
            int code = conn.getResponseCode();
            Log.debug(TAG_LOG, () -> "HEAD " + url + " answered " + code);
            return code >= 200 && code < 400;
        } catch (IOException e) {
            Log.info(TAG_LOG, "Unable to reach " + url + ": " + e);
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
