package com.gallavio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.platform.util.AndroidDeviceInfo;

import java.io.File;

/**
 * Configuration kept in the app's shared preferences, so every instance reads and writes the same
 * values.
 */
public class AndroidConfiguration extends Configuration {

    private static final String PREFERENCES_NAME = "configuration";

    private final Context appContext;
    private final SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public AndroidConfiguration(Context context, Customization customization,
                                RefreshablePluginManager refreshablePluginManager) {
        super(customization, refreshablePluginManager);
        this.appContext = context.getApplicationContext();
        this.preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected String loadKey(String key) {
        return preferences.getString(key, null);
    }

    @Override
    protected synchronized void saveKey(String key, String value) {
        if (editor == null) {
            editor = preferences.edit();
        }
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // Readers see the value at once, before the next save
        editor.apply();
    }

    @Override
    protected synchronized boolean commit() {
        if (editor == null) {
            return true;
        }
        boolean result = editor.commit();
        editor = null;
        return result;
    }

    @Override
    protected DeviceInfo createDeviceInfo() {
        return new AndroidDeviceInfo(appContext);
    }

    @Override
    public Context getAppContext() {
        return appContext;
    }

    @Override
    public File getCacheDir() {
        return appContext.getCacheDir();
    }

    /**
     * The customized user agent prefix followed by the app version and the Android release.
     */
    @Override
    public String getUserAgent() {
        return customization.getUserAgentName() + " " + customization.getVersion()
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * @return true once the account of the native address book (name and type) is stored
     */
    public boolean isNativeAddressBookAvailable() {
        return getNativeAddressBookName() != null && getNativeAddressBookType() != null;
    }

    public String getNativeAddressBookName() { return loadStringKey("NATIVE_ADDRESS_BOOK_NAME", null); }

    public String getNativeAddressBookType() { return loadStringKey("NATIVE_ADDRESS_BOOK_TYPE", null); }

    public void setNativeAddressBookInfo(String name, String type) {
        saveStringKey("NATIVE_ADDRESS_BOOK_NAME", name);
        saveStringKey("NATIVE_ADDRESS_BOOK_TYPE", type);
        // Read back at once by ContactManagerFactory, so it is made permanent here
        commit();
    }

    /**
     * 0 device not supported, 2 supported, 3 the app account already holds contacts.
     */
    public int getNativeAddressSupportStatus() { return loadIntKey("NATIVE_ADDRESS_SUPPORT_STATUS", 2); }

    public void setNativeAddressSupportStatus(int status) { saveIntKey("NATIVE_ADDRESS_SUPPORT_STATUS", status); }
}
