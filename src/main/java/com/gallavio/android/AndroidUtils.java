package com.gallavio.android;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Small Android helpers shared by the app.
 */
public class AndroidUtils {

    /**
     * The app's own directory on the external storage (Android/data/&lt;package&gt;/files); the
     * app needs no permission to write there.
     */
    public static String getPrivateDataDirectory() {
        String packageName = com.jazz.androidsync.R.class.getPackage().getName();
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android" + File.separator + "data" + File.separator + packageName + File.separator + "files");
        return dir.getAbsolutePath();
    }

    public static Vector<Long> convertLongArray(long[] array) {
        Vector<Long> result = new Vector<Long>();
        if (array != null) {
            for (long value : array) {
                result.add(value);
            }
        }
        return result;
    }

    public static Bundle convertStringHashmapToBundle(HashMap<String, String> map) {
        Bundle bundle = new Bundle();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }

    /**
     * Makes a tablet's web view user agent look like a phone's, so pages show their mobile layout.
     */
    public static String createMobileUserAgent(String userAgent) {
        if (userAgent == null || userAgent.contains("Mobile")) {
            return userAgent;
        }
        int safari = userAgent.indexOf(" Safari/");
        if (safari >= 0) {
            return userAgent.substring(0, safari) + " Mobile" + userAgent.substring(safari);
        }
        return userAgent + " Mobile";
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * @param nullValue the value written for null elements
     */
    public static long[] toPrimitive(Long[] array, long nullValue) {
        long[] result = new long[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i] != null ? array[i] : nullValue;
        }
        return result;
    }

    public static Long[] toObject(long[] array) {
        Long[] result = new Long[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }
}
