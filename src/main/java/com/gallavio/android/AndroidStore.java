/*
 * Backs the Store's string values with a private shared preferences file named "store". Writes and
 * reset go through apply, so readers see them at once while the disk write happens asynchronously.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallavio.client.controller.Store;

/**
 * Store of json values kept in the app's shared preferences.
 */
public class AndroidStore extends Store {

    private static final String PREFERENCES_NAME = "store";

    private final SharedPreferences preferences;

    public AndroidStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected void storeStringValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    protected String retrieveStringValue(String key) {
        // Returns null for a key never stored or cleared by reset.
        return preferences.getString(key, null);
    }

    @Override
    public void reset() {
        preferences.edit().clear().apply();
    }
}
