/*
 * Fetches an image with a GET on the service API connection and decodes it into a bitmap,
 * returning null on a non-2xx status or an I/O error.
 */
package com.gallavio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallavio.platform.HttpConnectionAdapter;
import com.gallavio.platform.PlatformFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmaps of the service's images.
 */
public class BitmapUtils {

    private static final String TAG_LOG = "BitmapUtils";

    /**
     * Downloads and decodes the image at url on the service's connection (it carries the
     * session). Null when it cannot be downloaded or decoded.
     */
    public static Bitmap getBitmap(String url) {
        HttpConnectionFactory factory = ConnectionManager.getInstance().getHttpConnectionFactory();
        // Uses the factory set on the connection manager, falling back to the platform's service
        // API adapter when none is set.
        HttpConnectionAdapter conn = factory != null
                ? factory.createHttpConnectionForSapi()
                : PlatformFactory.createHttpConnectionAdapterForSapi();
        InputStream is = null;
        try {
            conn.open(url);
            conn.setRequestMethod("GET");
            conn.execute();
            int code = conn.getResponseCode();
            // Only 2xx bodies are decoded: a 304 or a 404 returns null before any stream is
            // opened.
            if (code < 200 || code >= 300) {
                Log.error(TAG_LOG, "Cannot download image " + StringUtil.hideSensitiveDataInUrl(url) + ": " + code);
                return null;
            }
            is = conn.openInputStream();
            // decodeStream itself gives null when the bytes are not an image.
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot download image " + StringUtil.hideSensitiveDataInUrl(url), e);
            return null;
        } finally {
            // The stream is closed before the connection; failures to close are ignored, since the
            // result is already decided.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            try {
                conn.close();
            } catch (IOException e) {
            }
        }
    }
}
