package com.gallavio.android;

import android.content.Context;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Log;

/**
 * Keeps the app's account in the Android account manager in step with the app's own
 * credentials: on reset (the user's data is deleted) the account goes away too.
 */
public class ExternalAccountManager {

    private static final String TAG_LOG = "ExternalAccountManager";

    private final Context context;
    private final Configuration configuration;
    private final Customization customization;

    public ExternalAccountManager(Context context, Configuration configuration, Customization customization) {
        this.context = context.getApplicationContext();
        this.configuration = configuration;
        this.customization = customization;
    }

    public void reset() {
        Log.info(TAG_LOG, "Removing the app account");
        AndroidAccountManager.removeNativeAccount(context);
    }
}
