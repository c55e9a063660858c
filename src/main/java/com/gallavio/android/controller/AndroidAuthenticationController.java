/*
 * Extends the shared post-login flow with Android steps, which run in this order. First, a native
 * Android account is created if none exists. If the configuration marks the login account as
 * changed, user config, data and discarded hints are reset. Then an account-change broadcast is
 * sent, the first-scan flag of each working media source is cleared, and a contacts sync is
 * scheduled. The base class's post-login tasks run last, and the constructor rejects any screen
 * not backed by an Activity.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaSourcePluginConfig;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.IUserDisabledHandler;
import com.gallavio.client.controller.LoginSuccessfulListener;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.Enumeration;

/**
 * The Android authentication performs any Android specific post login actions.
 */
public class AndroidAuthenticationController extends AuthenticationController {

    private static final String TAG_LOG = AndroidAuthenticationController.class.getSimpleName();

    /**
     * Used both as the context and as the activity argument when the native account is created.
     */
    private Activity authenticatorActivity;
    private Context appContext;

    public AndroidAuthenticationController(Screen screen, Controller controller, LoginSuccessfulListener loginSuccessfulListener, Context appContext, IUserDisabledHandler userDisabledHandler) {
        super(screen, controller, loginSuccessfulListener, userDisabledHandler);
        Object uiScreen = screen.getUiScreen();
        // Throws IllegalArgumentException when the screen's UI object is not an Activity.
        if (!(uiScreen instanceof Activity)) {
            throw new IllegalArgumentException("Screen must be an Activity");
        }
        authenticatorActivity = (Activity)uiScreen;
        this.appContext = appContext;
    }

    public AndroidAuthenticationController(Screen screen, Controller controller, LoginSuccessfulListener loginSuccessfulListener, Context appContext) {
        // Passes a null user-disabled handler to the full constructor.
        this(screen, controller, loginSuccessfulListener, appContext, null);
    }

    @Override
    public void performPostLoginTasks(String username) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "performPostLoginTasks");
        }
        createNativeAccountIfNeeded(username);

        // The finally block clears the account-changed flag and saves the config even if a reset
        // throws. The exception then still propagates, so the remaining post-login steps are
        // skipped.
        if (configuration.isLoginAccountChanged()) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, () -> "Account changed -> reset user data, config and external account manager");
            }
            try {
                resetUserConfig();
                resetUserData();
                resetUserDiscardedHints();
            } finally {
                // Clean the flag for new account
                configuration.setLoginAccountChanged(false);
                configuration.save();
            }
        }

        // notify the listeners that the account changed
        Intent intent = new Intent();
        // Sent on every login, not only when the account changed.
        intent.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        appContext.sendBroadcast(intent);

        // Reset the first scan done status for all the sources that use the MediaSourcePluginConfig
        Enumeration<SourcePlugin> pendingPlugins = refreshablePluginManager.getWorkingSources();
        while(pendingPlugins.hasMoreElements()) {
            SourcePlugin p = pendingPlugins.nextElement();
            // Only MediaSourcePlugin sources are touched, and their config is cast to
            // MediaSourcePluginConfig.
            if (p instanceof MediaSourcePlugin) {
                ((MediaSourcePluginConfig)((MediaSourcePlugin) p).getConfig()).setFirstScanDone(false);
            }
        }

        // schedule contacts sync immediate after login
        ContactsSyncScheduler.with(appContext).trySchedule(false);
        // The base post-login tasks run only after every Android step above has finished.
        completeAuthentication(username);
    }

    private void createNativeAccountIfNeeded(String username) {
        if (AndroidAccountManager.getNativeAccount(authenticatorActivity) == null) {
            // The localized template gets ${USERNAME} replaced with the username; for example,
            // "${USERNAME} account" with "ann" becomes "ann account". An existing native account
            // is kept as it is.
            String accountName = localization.getLanguage("account_name").replace("${USERNAME}", username);
            AndroidAccountManager.addNewGallavioAccount(authenticatorActivity, accountName, authenticatorActivity);
        }
    }

    private void completeAuthentication(String username) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, () -> "About to complete authentication");
        }
        super.performPostLoginTasks(username);
    }
}
