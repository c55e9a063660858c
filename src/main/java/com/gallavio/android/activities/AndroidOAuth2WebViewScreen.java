/*
 * Hosts the OAuth2 login web page inside an activity and is driven by
 * AndroidOAuth2ScreenController, which calls back into it through the OAuth2WebViewScreen methods
 * to load a URL, show or hide the progress dialog, report errors and finish after login. The inner
 * web view client forwards each finished page's title or URL to the screen controller for parsing,
 * and the chrome client moves a horizontal progress bar. Progress dialog requests made before
 * onResumeFragments has run are held in a pending flag and replayed from there. The open dialog's
 * id lives in a static field, so every instance of this activity sees the same value.
 */
package com.gallavio.android.activities;

import android.accounts.Account;
import android.accounts.ActionBarAccountAuthenticatorActivity;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.TweakedWebViewClient;
import com.gallavio.android.controller.AndroidOAuth2ScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.OAuth2WebViewScreen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.font.FontUtils;
import com.gallavio.platform.net.AndroidNetworkStatus;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

public class AndroidOAuth2WebViewScreen extends ActionBarAccountAuthenticatorActivity implements OAuth2WebViewScreen {
    private static final String TAG_LOG = "AndroidOAuth2WebViewScreen";

    /**
     * Id of the progress dialog currently shown, or -1 when none is shown; being static, it
     * outlives a single activity instance, and showProgressDialog opens no second dialog while it
     * is not -1.
     */
    private static int pDialogId = -1;
    private WebView webView;
    private ProgressBar loadingProgressBar;
    private Controller controller;
    private AndroidDisplayManager displayManager;
    private Localization localization;
    /**
     * URL of the page most recently started, checked in onPageStarted to notice when the user
     * leaves the logged-out page.
     */
    private String lastUrl;
    private OAuth2WebViewClient oauth2WebViewClient;
    private OAuth2WebChromeClient oauth2WebChromeClient;
    private OAuth2ScreenController screenController;
    /**
     * Set true in onResumeFragments and back to false in onSaveInstanceState; while false,
     * showProgressDialog only raises isPendingDialogToShow, which onResumeFragments then turns
     * into a real dialog.
     */
    private boolean onResumeFragmentsWasCalled = false;
    private boolean isPendingDialogToShow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onCreate");
        }

        // Passed to initScreen only when savedInstanceState is null, so a recreated activity
        // always reports false.
        boolean isFirstCreate = true;

        // Let the action bar overlay the content
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        controller = AppInitializer.i(this).getController();
        displayManager = (AndroidDisplayManager) controller.getDisplayManager();
        localization = controller.getLocalization();

        // With an account already present and no credentials check pending, the user gets a toast
        // and the display manager is asked to hide this screen.
        Account account = AndroidAccountManager.getNativeAccount(this);
        // show a warning if an account exists and no credentials check is pending
        if (account != null && !controller.getConfiguration().isCredentialsCheckPending()) {
            // if the user already configured an account, show this message and hide the screen
            Toast.makeText(this, getString(R.string.alert_one_account_supported_1) + " "
                            + getString(R.string.account_label) + " "
                            + getString(R.string.alert_one_account_supported_2),
                    Toast.LENGTH_LONG).show();
            displayManager.hideScreen(this);
        }

        setContentView(R.layout.actoauth2);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        loadingProgressBar = (ProgressBar) findViewById(R.id.oauth2_progressbar_Horizontal);
        webView = (WebView) findViewById(R.id.oauth2_webview);

        configureWebview(webView);

        screenController = new AndroidOAuth2ScreenController(this, controller, getApplicationContext());

        // The progress dialog stays on until the page finishes loading.
        // If the web page cannot load because there is no connection we handle it with a dialog
        showProgressDialog();
        // onResumeFragmentsWasCalled starts false on every new instance, so this call only marks
        // the dialog as pending; it appears once onResumeFragments runs.
        screenController.initScreen(savedInstanceState==null ? isFirstCreate : false);

        // If the last session was forcibly logged out, warn the user
        if (controller.getConfiguration().getOauth2ForcedToLogout()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Last session encounter an HTTP 401 ERROR, invalid credentials. " +
                        "Forced logout and warning message shown to user.");
            }
            // Set when the previous session ended with an HTTP 401, so the controller can warn the
            // user.
            screenController.checkForceLogout();
        }
        if (controller.getConfiguration().getUserDisabledDialog()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Last session encounter an HTTP 403 ERROR, user disabled. " +
                        "Forced logout and dialog shown to user.");
            }
            // Set when the previous session ended with an HTTP 403; the flag is cleared again in
            // the OK action of tryAgainDialog.
            screenController.checkUserDisabled();
        }
    }

    /**
     * Enables JavaScript and DOM storage for the login pages, turns off caching so each load goes
     * to the network, and stops the view from saving passwords or form data; tablets get a mobile
     * user agent, and from Honeycomb on the view renders with a software layer.
     */
    private void configureWebview(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            // set the user agent to behave like a mobile
            String tweakedUserAgent = AndroidUtils.createMobileUserAgent(webView.getSettings().getUserAgentString());
            webView.getSettings().setUserAgentString(tweakedUserAgent);
        }
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These registrations are paired with the removals in onPause, so the display manager
        // knows this activity only while it is in the foreground.
        displayManager.addActivityOnStack(this);
        displayManager.addVisibleActivityOnStack(this);
        // Repeated on every resume while the forced-logout flag stays set, so the last crouton
        // shows again after the user returns.
        if (controller.getConfiguration().getOauth2ForcedToLogout()) {
            displayManager.showLastCrouton();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        onResumeFragmentsWasCalled = true;
        if (isPendingDialogToShow) {
            showProgressDialog();
            isPendingDialogToShow = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        displayManager.removeActivityFromStack(this);
        displayManager.removeVisibleActivityFromStack(this);
    }

    @Override
    protected Dialog onCreateDialog(int pDialogId) {

        // The parameter shadows the static pDialogId; the display manager builds the dialog for
        // this id if it can, otherwise the framework default is used.
        Dialog dialog = null;
        // Get the dialog from the display manager
        if (displayManager != null) {
            dialog = displayManager.createDialog(pDialogId);
        }
        if (dialog != null) {
            return (dialog);
        } else {
            return super.onCreateDialog(pDialogId);
        }
    }

    @Override
    public void startOAuth2WebView(String url, boolean isNewSession) {
        // to be sure there are no open session loaded from cookie
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager.getInstance().removeAllCookie();

        // Clients are made fresh for each call, so receivedError starts false and isNewSession
        // reaches TweakedWebViewClient.
        oauth2WebViewClient = new OAuth2WebViewClient(isNewSession);
        oauth2WebChromeClient = new OAuth2WebChromeClient();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setWebViewClient(oauth2WebViewClient);
                webView.setWebChromeClient(oauth2WebChromeClient);
            }
        });
        // The load is queued on the view, so loadUrl runs on the UI thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before the superclass teardown, and the field is nulled so
        // that later calls to the null-checked clear methods do nothing.
        destroyWebView();
        super.onDestroy();
    }

    private void destroyWebView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Reset first, so any showProgressDialog call after the state is saved is deferred until
        // onResumeFragments runs again.
        onResumeFragmentsWasCalled = false;
        super.onSaveInstanceState(outState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onSaveInstanceState");
        }
        // Saves the web view's back/forward state into the bundle; onRestoreInstanceState puts it
        // back into the new view.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onRestoreInstanceState");
        }
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        FontUtils.setToolbarCustomFont(toolbar, this);
    }

    @Override
    public void showProgressDialog() {
        // Trace: in onCreate the flag is false, so only isPendingDialogToShow is set; after
        // onResumeFragments with pDialogId at -1, a "please wait" dialog opens and its id is
        // stored.
        if(onResumeFragmentsWasCalled) {
            if (pDialogId == -1) {
                String pleasewait = localization.getLanguage("message_please_wait");
                pDialogId = displayManager.showProgressDialog((Activity) this, pleasewait);
            }
        } else {
            isPendingDialogToShow = true;
        }
    }

    @Override
    public void hideProgressDialog() {
        // remove the progress dialog shown
        if (pDialogId != -1) {
            // Resetting to -1 lets the next showProgressDialog open a new dialog.
            displayManager.dismissProgressDialog((Activity) this, pDialogId);
            pDialogId = -1;
        }
    }

    @Override
    public void onLoginSuccessful() {
        // Move to the default StartupFlow screen from here
        Intent startupFlowIntent = CompositionRoot.getStartupFlowIntentSupplier(false)
                .getIntentForNextScreen(getScreenId(), this);

        // The next startup-flow screen is chosen from this screen's id, and finish removes the
        // login screen from the back stack.
        CompositionRoot.getNavigationManager().startActivity(this, startupFlowIntent);
        finish();
    }

    @Override
    public void setWebViewVisibility(boolean visible) {
        if (visible) {
            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.GONE);
        }
    }

    @Override
    public void clearWebViewContent() {
        clearWebViewCache();
        clearWebViewHistory();
    }

    private void clearWebViewHistory() {
        if (webView != null) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "clear history");
            }
            webView.clearHistory();
        }
    }

    private void clearWebViewCache() {
        if (webView != null) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "clear cache");
            }
            webView.clearCache(true);
        }
    }

    @Override
    public void tryAgainDialog(String errorMessage) {
        // The dialog's OK action clears the user-disabled flag, then tears down the web view and
        // restarts from the intro screen.
        PlatformFactory.getDialogManager().showAlertDialog(this, null, errorMessage,
                localization.getLanguage("dialog_ok"), () -> {
                    controller.getConfiguration().setUserDisabledDialog(false);
                    screenController.destroyWebViewAndRestartFromIntro();
                });
    }

    @Override
    public void onBackPressed() {
        // With web history, back on the terms-and-conditions landing page restarts from the intro,
        // and anywhere else it steps back one page; with no history, the activity's default back
        // handling runs.
        if (webView.canGoBack()) {
            if (screenController.userIsIntoTermsAndConditionLandingPage(webView.getUrl())) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "T&C webview onBackPressed");
                }
                screenController.destroyWebViewAndRestartFromIntro();
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "random webview onBackPressed");
                }
                webView.goBack();
            }
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public Activity getUiScreen() {
        return this;
    }

    private class OAuth2WebViewClient extends TweakedWebViewClient {
        private final String TAG_LOG = OAuth2WebViewClient.class.getSimpleName();
        /**
         * Set by either onReceivedError overload and read in onPageFinished to skip parsing for a
         * failed load; it is reset after every finished page.
         */
        private boolean receivedError = false;

        public OAuth2WebViewClient(boolean isNewSession) {
            super(isNewSession);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onReceivedError: " + errorCode + " " + description);
            }
            receivedError = true;
            String toastMsg = description;
            AndroidNetworkStatus status = new AndroidNetworkStatus();
            // Example: ERROR_HOST_LOOKUP while the device is disconnected shows the localized
            // network message; a host lookup failure while connected, or any other code, shows the
            // web view's own description.
            if (errorCode == ERROR_HOST_LOOKUP && status.isDisconnected()) {
                toastMsg = localization.getLanguage("refresh_failed_toast_network");
            }
            tryAgainDialog(toastMsg);
            // Replaces the error page with an empty HTML document.
            view.loadData("<html></html>", "text/html", null);
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures reach the user; failed subresources such as images or
            // scripts are ignored here.
            if (!request.isForMainFrame()) {
                return;
            }
            int errorCode = error.getErrorCode();
            String description = error.getDescription().toString();
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onReceivedError: " + errorCode + " " + description);
            }
            receivedError = true;
            String toastMsg = description;
            AndroidNetworkStatus status = new AndroidNetworkStatus();
            if (errorCode == ERROR_HOST_LOOKUP && status.isDisconnected()) {
                toastMsg = localization.getLanguage("refresh_failed_toast_network");
            }
            tryAgainDialog(toastMsg);
            view.loadData("<html></html>", "text/html", null);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onPageStarted: " + url);
            }
            // clear the web view content when leaving the logged out page
            if (lastUrl != null && lastUrl.equals(controller.getCustomization().getOAuth2LoggedOutUrl())) {
                clearWebViewContent();
            }
            lastUrl = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "onPageFinished: " + url);
            }
            if (!receivedError) {
                // The screen controller reads the page title first and falls back to the URL only
                // when parseParameters returns false; checkUrlRedirect runs on every finish
                // without an error.
                if (!screenController.parseParameters(webView.getTitle())) {
                    screenController.parseUrl(webView.getUrl());
                }
                screenController.checkUrlRedirect(url);
            }
            receivedError = false;
            // Runs on every finish, including failed loads, so an error never leaves the progress
            // dialog on screen.
            hideProgressDialog();
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Form resubmission is always sent again without asking the user.
            resend.sendToTarget();
        }
    }

    // for showing the progress bar while page is loading
    private class OAuth2WebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            loadingProgressBar.setProgress(newProgress);
            // At 100 the bar is hidden, and any lower value shows it; for example, 40 shows the
            // bar filled to 40 percent.
            if (newProgress == 100) {
                loadingProgressBar.setVisibility(View.GONE);
            } else {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
