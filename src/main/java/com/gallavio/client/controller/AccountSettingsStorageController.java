/*
 * Opens the external upgrade page with an SSO id appended. fetchLinkAndOpenWebPage shows a
 * progress dialog on the originating screen, when there is one, and runs GetSSOIDTask on a new
 * thread with a Listener. The Listener's getSSOID hides the dialog and then acts on the result and
 * timestamp stored on it beforehand. Result 0 builds the upgrade URL with the SSO id and an
 * expirationtime parameter and opens the web view screen. Result 1 shows an error message, and -1
 * or any other value does nothing further.
 */
package com.gallavio.client.controller;

import android.support.annotation.NonNull;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.GetSSOIDTask;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.functional.Optional;
import com.gallavio.util.Log;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * This is the controller of the Account Settings Storage Screen
 */
public class AccountSettingsStorageController {

    private static final String TAG_LOG = "AccountSettingsStorageController";
    private Customization customization;
    private Configuration configuration;
    private DisplayManager displayManager;
    private Localization localization;
    /**
     * When empty, no progress dialog is shown and the web view opens without a parent screen.
     */
    private final Optional<Screen> fromScreen;

    /**
     * -1 means no dialog was shown; it is not reset after dismissal.
     */
    private int progressBarId = -1;

    public AccountSettingsStorageController(Controller instance, Optional<Screen> fromScreen){
        this.customization = instance.getCustomization();
        this.configuration = instance.getConfiguration();
        this.displayManager = instance.getDisplayManager();
        this.localization = instance.getLocalization();
        this.fromScreen = fromScreen;
    }

    public void fetchLinkAndOpenWebPage() {
        displayProgressBar();
        final SSOIDListener listener = new Listener();
        // The task runs on a fresh thread, so this method returns right after showing the dialog.
        new Thread(() -> new GetSSOIDTask(listener, configuration).run()).start();
    }

    private void displayProgressBar() {
        if (fromScreen.isPresent())
            progressBarId = displayManager.showProgressDialog(fromScreen.get(), localization.getLanguage("sso_integration_message_wait"));
    }

    private void hideProgressBar() {
        if (fromScreen.isPresent() && progressBarId != -1)
            displayManager.dismissProgressDialog(fromScreen.get(), progressBarId);
    }

    @NonNull
    protected String getExternalUpgradeUrlWithSSO(String sso, long timestamp) {
        // Example: a base URL with query x=1, parameter name sso, id abc and timestamp 1700 yields
        // a URL ending ?x=1&sso=abc&expirationtime=1700.
        final String parameterName = customization.getExternalUpgradeLinkWithSSOIntegrationParameterName();
        final String customURL = customization.getExternalUpgradeLinkUrl();
        try {
            // HttpUrl.parse returns null for an unparseable URL, so the failure surfaces here and
            // is rethrown as IllegalArgumentException carrying the URL.
            HttpUrl urlWithSso = appendSSOIDparam(HttpUrl.parse(customURL), sso, timestamp, parameterName);
            return urlWithSso.url().toString();
        }catch (Exception ex) {
            Log.error(TAG_LOG,"External Upgrade Url is malformed " +  customURL,ex);
            throw new IllegalArgumentException("External Upgrade Url is malformed " +  customURL,ex);
        }
    }

    private HttpUrl appendSSOIDparam(HttpUrl urlWithoutSSOID,String sso,long timestamp, String parameterName) {
        // addQueryParameter percent-encodes the values and keeps any existing query parameters.
        return urlWithoutSSOID.newBuilder()
                .addQueryParameter(parameterName,sso)
                .addQueryParameter("expirationtime",String.valueOf(timestamp))
                .build();
    }

    public class Listener extends SSOIDListener {

        /**
         * -1 means unset, and getSSOID then only hides the progress dialog.
         */
        private int result = -1;
        private long timestamp = 0;
        @Override
        public void getSSOID(String ssoId) {
            // Hidden before the result is checked, so the dialog goes away on every outcome.
            hideProgressBar();
            if(result != -1) {
                if(result == 0) {
                    final String upgradeLink = getExternalUpgradeUrlWithSSO(ssoId,timestamp);
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG,"upgradeLink created");
                    }
                    final Map<String, Object> params = new HashMap<>();
                    // These keys are how the web view screen receives the page URL and the
                    // callback value.
                    params.put("PARAM_URL", upgradeLink);
                    params.put("PARAM_CALLBACK", customization.externalUpgradeLinkWithSSOIntegrationCallback());
                    if (fromScreen.isPresent())
                        displayManager.showScreenFromParent(Controller.ScreenID.WEB_VIEW_SCREEN_ID,fromScreen.get(),params);
                    else
                        displayManager.showScreen(Controller.ScreenID.WEB_VIEW_SCREEN_ID,params);
                }else if(result == 1){
                    displayManager.showMessage(localization.getLanguage("sso_integration_message_error"));
                }
            }
        }

        @Override
        public int getResult() {
            return result;
        }

        @Override
        public void setResult(int result) {
            this.result = result;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
