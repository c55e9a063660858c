/*
 * Runs a login flow inside a WebView and drives it through a view model. Page-start and load-error
 * callbacks become intents on a relay that the model consumes. The model's states come back
 * through render to the helper, which loads URLs, triggers login, or shows dialogs that end the
 * screen. Page progress travels through a subject to the progress bar on the main thread. onCreate
 * must find the WebView before injectStuff, because the helper captures it, and must build the
 * helper before states are rendered.
 */
package com.gallavio.ui.mobileconnect;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginSuccessfulListener;
import com.gallavio.client.localization.Localization;
import com.gallavio.domain.mobileconnect.MobileConnectViewIntent;
import com.gallavio.domain.mobileconnect.MobileConnectViewModel;
import com.gallavio.domain.mobileconnect.MobileConnectViewState;
import com.gallavio.platform.DialogManager;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.ui.common.ViewModelFactory;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jazz.androidsync.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

public class MobileConnectLoginScreen extends ScreenBasicFragmentActivity implements LoginSuccessfulListener {

    private static final String TAG_LOG = MobileConnectLoginScreen.class.getSimpleName();

    /**
     * Holds only the dialogs shown for Error and SapiError states, stored through setDialog, so
     * onPause can dismiss them.
     */
    private Dialog dialog;
    private MobileConnectViewModel model;

    protected WebView webView;

    private ProgressBar loadingProgressBar;
    private DialogManager dialogManager;
    private Localization localization;
    private MobileConnectLoginScreenHelper mobileConnectLoginScreenHelper;
    /**
     * Page events from the WebView client are pushed here, and the relay is handed to the model
     * once in onCreate; a relay carries no error or completion events.
     */
    private PublishRelay<MobileConnectViewIntent> intents = PublishRelay.create();
    /**
     * Fed from the chrome client's progress callback and observed on the main thread in onCreate.
     */
    PublishSubject<Integer> loadingProgress = PublishSubject.create();

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained through the activity-scoped provider, so the same model instance survives
        // configuration changes.
        model = ViewModelProviders.of(this, ViewModelFactory.getInstance())
                .get(MobileConnectViewModel.class);

        // Window features must be requested before setContentView, or Android throws.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.actoauth2);

        webView = (WebView) findViewById(R.id.oauth2_webview);

        // Must come after webView is assigned, because the helper keeps the WebView reference it
        // is given here.
        injectStuff();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        configureWebview(webView);
        loadingProgressBar = (ProgressBar) findViewById(R.id.oauth2_progressbar_Horizontal);

        // render calls the helper, so this subscription relies on injectStuff having already run.
        cd().add(model.states().subscribe(this::render, RXUtils.LOG_ERROR));

        model.processIntents(intents);

        cd().add(loadingProgress
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::newProgress, RXUtils.LOG_ERROR));
    }

    /**
     * The user-disabled lambda reads mobileConnectLoginScreenHelper only when it is invoked, so it
     * is safe to pass it before the field is assigned on the next statement.
     */
    private void injectStuff() {
        localization = CompositionRoot.getLocalization();
        dialogManager = CompositionRoot.getDialogManager();

        AuthenticationController authenticationController = CompositionRoot.getAuthenticationController(
                MobileConnectLoginScreen.this,
                this,
                () -> mobileConnectLoginScreenHelper.showUserDisabledMessage());
        mobileConnectLoginScreenHelper = new MobileConnectLoginScreenHelper(
                this, localization, webView, dialogManager, authenticationController);
    }

    /**
     * Only 100 hides the bar; any other value shows it, so a new page load at 10 makes the bar
     * visible again after a previous load reached 100.
     */
    private void newProgress(Integer event) {
        loadingProgressBar.setProgress(event);
        if (event == 100) {
            loadingProgressBar.setVisibility(View.GONE);
        } else {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void render(MobileConnectViewState state){
        mobileConnectLoginScreenHelper.handleState(state);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the reference after dismissing lets the next Error or SapiError state store a
        // fresh dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Enables JavaScript and DOM storage, gives tablets a mobile user agent, turns off saving of
     * passwords and form data, and uses software rendering from API 11 onward. All cookies are
     * removed, so every login starts without an earlier web session.
     */
    private void configureWebview(WebView webView) {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        if (getResources().getBoolean(R.bool.isTablet)) {
            String newUa = AndroidUtils.createMobileUserAgent(webView.getSettings().getUserAgentString());
            webView.getSettings().setUserAgentString(newUa);
        }

        webView.getSettings().setSupportMultipleWindows(true);

        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        android.webkit.CookieSyncManager.createInstance(this.getApplicationContext());
        android.webkit.CookieManager.getInstance().removeAllCookie();

        final WebViewClient oauth2WebViewClient = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.trace(TAG_LOG, () -> "onPageStarted: " + url);
                // Every page start is reported to the model with its URL, and the model decides
                // from it which state to emit.
                intents.accept(MobileConnectViewIntent.loaded(url));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Loads an empty page with the failing URL as its base, so the WebView's built-in
                // error page is not shown; the model receives the URL and error code and can
                // answer with a NetworkError state.
                view.loadDataWithBaseURL(failingUrl, "<html></html>", "text/html", null, failingUrl);
                intents.accept(MobileConnectViewIntent.loadedWithError(failingUrl, errorCode));
            }
        };

        final WebChromeClient oauth2WebChromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                loadingProgress.onNext(newProgress);
            }
        };

        // When called from onCreate on the main thread, runOnUiThread runs the block immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setWebViewClient(oauth2WebViewClient);
                webView.setWebChromeClient(oauth2WebChromeClient);
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back moves through the WebView history first and leaves the screen only when there is no
        // page to return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by the authentication controller, which received this screen as its listener in
     * injectStuff. It asks the startup flow for the screen that follows this one, starts it, and
     * finishes so that back does not return to login.
     */
    @Override
    public void onLoginSuccessful() {
        Intent intent = CompositionRoot
                .getStartupFlowIntentSupplier(true)
                .getIntentForNextScreen(this.getScreenId(), MobileConnectLoginScreen.this);
        CompositionRoot.getNavigationManager().startActivity(this, intent);
        finish();
    }

    /**
     * Turns view-model states into UI actions. It keeps the screen so dialogs can finish it or
     * store themselves through setDialog.
     */
    protected static class MobileConnectLoginScreenHelper {

        private final MobileConnectLoginScreen loginScreen;
        private final Localization localization;
        private final DialogManager dialogManager;
        private final WebView webView;
        private final AuthenticationController authenticationController;

        public MobileConnectLoginScreenHelper(MobileConnectLoginScreen loginScreen,
                                              Localization localization,
                                              WebView webView,
                                              DialogManager dialogManager,
                                              AuthenticationController authenticationController
        ) {
            this.loginScreen = loginScreen;
            this.localization = localization;
            this.dialogManager = dialogManager;
            this.webView = webView;
            this.authenticationController = authenticationController;
        }

        /**
         * Open loads the state's URL, and Validated starts login, whose success reaches
         * onLoginSuccessful. NetworkError offers a retry that reloads the state's URL and a cancel
         * that finishes the screen. Error and SapiError show a single OK button that finishes the
         * screen. Any other state is only logged.
         */
        public void handleState(MobileConnectViewState state) {
            Log.debug(TAG_LOG, "new state in ui: " + state);
            if (state instanceof MobileConnectViewState.Open) {
                webView.loadUrl(((MobileConnectViewState.Open)state).url());
            } else if (state instanceof MobileConnectViewState.Validated) {
                authenticationController.login();
            } else if (state instanceof MobileConnectViewState.NetworkError){
                String message = localization.getLanguage("webview_error_message_generic");
                String tryAgain = localization.getLanguage("webview_error_button_try_again");
                String cancelLabel = localization.getLanguage("webview_error_button_cancel");

                Runnable positiveButtonCallback = () -> webView.loadUrl(((MobileConnectViewState.NetworkError) state).url());
                Runnable negativeButtonCallback = loginScreen::finish;

                dialogManager.showAlertDialog((Context) loginScreen,
                        null, message,
                        tryAgain, positiveButtonCallback,
                        cancelLabel, negativeButtonCallback);
            } else if (state instanceof MobileConnectViewState.Error){
                String message = localization.getLanguage("mobileconnect_error_message_generic");
                String okLabel = localization.getLanguage("mobileconnect_error_message_ok_button");
                Runnable okButtonCallback = loginScreen::finish;

                // The dialog emitted here is handed to setDialog, so onPause can dismiss it.
                dialogManager.showAlertDialog((Context) loginScreen,
                        null, message,
                        okLabel, okButtonCallback,
                        null, null)
                        .subscribe(loginScreen::setDialog, RXUtils.LOG_ERROR);
            } else if (state instanceof MobileConnectViewState.SapiError){
                MobileConnectViewState.SapiError sapiError = (MobileConnectViewState.SapiError) state;

                // For SapiError the message text comes from the state's error code, looked up
                // together with "mobileconnect", instead of a fixed key.
                String message = localization.getLanguageWithErrorCode(sapiError.sapiErrorCode(), "mobileconnect");
                String okLabel = localization.getLanguage("mobileconnect_error_message_ok_button");
                Runnable okButtonCallback = loginScreen::finish;

                dialogManager.showAlertDialog((Context) loginScreen,
                        null, message,
                        okLabel, okButtonCallback,
                        null, null)
                        .subscribe(loginScreen::setDialog, RXUtils.LOG_ERROR);
            }
        }

        /**
         * Reached through the callback given to the authentication controller in injectStuff; OK
         * finishes the screen.
         */
        public void showUserDisabledMessage() {
            dialogManager.showAlertDialog(loginScreen,
                    null,
                    localization.getLanguage("mobileconnect_error_message_user_disabled"),
                    localization.getLanguage("mobileconnect_error_message_ok_button"),
                    loginScreen::finish);
        }
    }
}
