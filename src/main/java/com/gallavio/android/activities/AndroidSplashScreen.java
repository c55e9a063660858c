/*
 * Runs the launch screen: it starts app setup on one background thread while a timer thread
 * enforces a short minimum display, then leaves for the startup flow or shows an intro web view.
 * InitializationThread starts loading the first-run/login page when one is customized and a
 * credentials check is pending. It then starts the server capabilities check, may refresh services
 * and devices, and dispatches any intent data URI before setting initializationCompleted.
 * SplashScreenTimer waits for that flag and calls continueNavigation. continueNavigation and the
 * web view's page callbacks meet under one lock, so the intro view appears only when both sides
 * are ready, and a load failure moves on. A launch intent carrying a "type" extra is handed to a
 * push handler instead, and the activity finishes at once.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.TweakedWebViewClient;
import com.gallavio.android.source.AndroidSourcePluginFactory;
import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCapsHandler;
import com.gallavio.client.controller.SplashScreenController;
import com.gallavio.client.controller.push.PushHandlerFactory;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.ClientActionFactory;
import com.gallavio.client.engine.ClientActionHandlerFactory;
import com.gallavio.client.engine.ClientActionUrlManager;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Devices;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SplashScreen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.WebViewVersionChecker;
import com.gallavio.util.WebviewHelper;
import com.jazz.androidsync.R;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The splash screen present in the application. It draws the logo, makes the
 * application basic init and handles the onboarding web view.
 */
public class AndroidSplashScreen extends AppCompatActivity implements SplashScreen {

    private static final String TAG_LOG = AndroidSplashScreen.class.getSimpleName();

    /**
     * Set on the first touch-down so SplashScreenTimer can leave its minimum wait early; volatile
     * because the UI thread writes it and the timer thread reads it.
     */
    private volatile boolean forceDismiss = false;
    /**
     * Set in onDestroy and checked first by continueNavigation, so a timer that finishes after the
     * activity is destroyed does not navigate or show dialogs.
     */
    private volatile boolean screenClosed = false;
    /**
     * Written once, as the last step of InitializationThread, and polled every 100 ms by
     * SplashScreenTimer.
     */
    private volatile boolean initializationCompleted = false;
    /**
     * Guards the three flags below. continueNavigation, introNavigationReady and
     * introNavigationFailed each set their own flag and check the others under it, so whichever
     * side arrives second shows the web view or moves on, whatever the thread order.
     */
    private final Object introNavigationReadyLock = new Object();
    private boolean splashScreenReady = false;
    private boolean introScreenReady = false;
    private boolean introScreenFailed = false;
    /**
     * True only while the callback page is the page last finished; every page start clears it, and
     * CredentialsJavascriptInterface drops calls while it is false.
     */
    private volatile boolean callbackPageLoaded = false;

    private View loadingView;
    private View splashLogo;
    private WebView introWebView;

    private Customization customization;
    private Configuration configuration;
    private ClientActionUrlManager clientActionUrlManager;

    private DisplayManager displayManager;
    private Controller globalController;

    private SplashScreenController splashScreenController;
    /**
     * Read from the launch intent's "hideSplashScreen" extra; when true, the intro web view is
     * visible as soon as it is inflated instead of waiting for showIntroWebView.
     */
    private boolean hideSplashScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.info(TAG_LOG, "onCreate");

        // The layout must be set before splashScreenInit looks up the logo and loading views.
        setContentView(R.layout.actsplashscreen);

        if (splashScreenController == null) {
            splashScreenController = new SplashScreenController(this);
        }

        // When a push intent was handled, no threads are started and the activity finishes
        // straight away.
        boolean withIntent = handleIntent();
        if (!withIntent) {
            splashScreenInit();
        } else {
            // Exit from splash screen
            this.finish();
        }
    }

    /**
     * Handle the intent which launched the activity if it contains any data
     *
     * @return true if intent was handled and needs to exit from splash screen
     */
    private boolean handleIntent() {
        Intent myIntent = getIntent();
        Bundle bundle = myIntent.getExtras();
        // Only the "type" key marks a push; a bundle with other extras but no "type" falls through
        // to normal startup.
        if (bundle != null && bundle.containsKey("type")) {
            Log.info(TAG_LOG, "there is an extra with type field " + bundle.toString());
            // Every extra is copied into the map, and the chosen handler runs directly on the UI
            // thread inside onCreate.
            Map<String, Object> bundleMap = convertResourceBundleToMap(bundle);
            PushHandlerFactory.getHandler(bundleMap).run();

            //Remove type field so we don't handle the push again
            bundle.remove("type");
            Log.info(TAG_LOG, "removed type field from extra" + bundle.toString());
            // Writes the reduced bundle back into the intent, so later getIntent reads, including
            // goToNextScreen forwarding extras, no longer carry "type".
            myIntent.replaceExtras(bundle);
            return true;
        }
        return false;
    }

    /**
     * Copies each key with its value as returned by Bundle.get; an empty bundle yields an empty
     * map.
     */
    private Map<String, Object> convertResourceBundleToMap(Bundle bundle) {
        Map<String, Object> result = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            result.put(key, value);
        }
        return result;
    }

    private void splashScreenInit() {
        Log.info(TAG_LOG, "SplashScreen init");

        // Must exist before InitializationThread starts, because handleClientAction on that thread
        // uses it.
        clientActionUrlManager = new ClientActionUrlManager(new ClientActionFactory(),
                new ClientActionHandlerFactory());

        Intent myIntent = getIntent();
        String action = myIntent.getAction();
        // A launcher MAIN intent reaching this activity while it is not the root of its task means
        // the app's task already exists; finishing returns the user to it instead of repeating
        // startup.
        if (!isTaskRoot()
                && action != null && myIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && action.equals(Intent.ACTION_MAIN)) {
            Log.info(TAG_LOG,
                    "Main Activity (splash screen) is not the root."
                            + " Finishing Main Activity instead of launching.");
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            Log.info(TAG_LOG, "splash screen got intent with flag: " + getIntent().getFlags());
        } else {
            Log.info(TAG_LOG, "Splash screen launched with no intent");
        }

        splashLogo = findViewById(R.id.splashscreen_logo);
        loadingView = findViewById(R.id.splashscreen_loadingview);

        hideSplashScreen = intent.getBooleanExtra("hideSplashScreen", false);

        // The two threads run concurrently; only the timer calls continueNavigation, after the
        // init thread sets initializationCompleted.
        InitializationThread initThread = new InitializationThread();
        initThread.start();

        // The timer sleeps in 100 ms steps and stops at the first step where at least 500 ms have
        // passed, so the logo stays about five steps unless a touch ends the wait.
        SplashScreenTimer screenTimer = new SplashScreenTimer(500);
        screenTimer.start();
    }

    private void initIntroWebView() {
        ViewStub viewStub = ((ViewStub) findViewById(R.id.splashscreen_webview_viewstub));
        // Inflating replaces the stub in the layout, so this runs only through getIntroWebView,
        // which inflates once per null field.
        introWebView = (WebView) viewStub.inflate();
        // Stays GONE unless the hideSplashScreen extra was true; showIntroWebView makes it visible
        // otherwise.
        introWebView.setVisibility(hideSplashScreen ? View.VISIBLE : View.GONE);
    }

    /**
     * Inflates views lazily, so it must run on the UI thread; every caller here invokes it inside
     * a runOnUiThread block.
     */
    private WebView getIntroWebView() {
        if (introWebView == null) {
            initIntroWebView();
        }
        return introWebView;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Frees the web view when the window goes away and clears the field.
        destroyIntroWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.screenClosed = true;
    }

    private void destroyIntroWebView() {
        if (introWebView != null) {
            introWebView.destroy();
            introWebView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // With no visible web view, back behaves as usual; with web view history it steps back a
        // page; on the web view's first page it finishes the activity.
        if (introWebView == null || introWebView.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        } else if (introWebView.canGoBack()) {
            introWebView.goBack();
        } else {
            //close the app
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog ids known to the app's display manager get its dialog; any other id, or no
        // manager, falls back to the framework default.
        AndroidDisplayManager dm = AppInitializer.i(this).getDisplayManager();
        if (dm != null) {
            dialog = dm.createDialog(id);
        }
        if (dialog != null) {
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    private Controller getController() {
        if (globalController == null) {
            globalController = Controller.getInstance();
        }
        return globalController;
    }

    private boolean isMissingSDCard() {
        // The SD card check applies only below API 23; on API 23 and later this always returns
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && !PlatformFactory.createFileSystemInfo().isSDCardAvailable()) {
            Log.error(TAG_LOG,
                    "SD Card is not mounted. The application cannot work properly.");
            Localization l = getController().getLocalization();
            final String message = l.getLanguage("message_sd_card_unmounted");
            final String ok = l.getLanguage("dialog_ok");
            // Shown through runOnUiThread because continueNavigation runs on the timer thread;
            // pressing OK finishes the activity, and returning true stops navigation meanwhile.
            runOnUiThread(() -> {
                PlatformFactory.getDialogManager().showAlertDialog(AndroidSplashScreen.this,
                        null, message, ok, AndroidSplashScreen.this::finish);
            });

            return true;
        }
        return false;
    }

    private Customization getCustomization() {
        // Built on first use from the application context, then reused.
        if (customization == null) {
            customization = new AndroidCustomization(getApplicationContext());
        }
        return customization;
    }

    private void handleClientAction(URI uri) {
        // Paths starting with "/app", such as "/app/settings", are skipped; other paths, such as
        // "/share/1", and a null path go to the URL manager.
        if (!isLegacyClientAction(uri)) {
            clientActionUrlManager.handleNewUri(uri);
        }
    }

    private boolean isLegacyClientAction(URI uri) {
        String path = uri.getPath();
        return path != null && path.startsWith("/app");
    }

    @Override
    public void showFirstRunAndLoginView(final String url) {
        // On a web view the checker flags, the helper runs on the UI thread and the URL is not
        // loaded, so no page callbacks follow.
        if (WebViewVersionChecker.currentWebViewHasCTProblem()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    WebviewHelper.ensureWorkingWebview(AndroidSplashScreen.this);
                }
            });
            return;
        }
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "opening first run and login view at " + url);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // The client compares each finished page against this callback URL to detect the
                // page that returns credentials.
                String callbackUrl =
                        getCustomization().getFirstRunAndLoginCallbackUrl();
                FirstRunAndLoginWebClient webViewClient =
                        new FirstRunAndLoginWebClient(callbackUrl);

                getIntroWebView().getSettings().setJavaScriptEnabled(true);
                // Exposed to page scripts as window.Android, which the script injected in
                // onPageFinished calls.
                getIntroWebView().addJavascriptInterface(new CredentialsJavascriptInterface(), "Android");
                getIntroWebView().setWebViewClient(webViewClient);

                // From API 11 the web view draws with a software layer.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    getIntroWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                // Page callbacks from this load end in introNavigationReady on success or the
                // error page on failure.
                getIntroWebView().loadUrl(url);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Only touch-down counts, so a single tap anywhere on the activity ends the timer's
        // minimum wait.
        if (action == MotionEvent.ACTION_DOWN) {
            this.forceDismiss = true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SPLASH_SCREEN_ID;
    }

    /**
     * Continue activity navigation
     */
    private void continueNavigation() {
        if (this.screenClosed) {
            return;
        }

        if (isMissingSDCard()) {
            return;
        }

        String firstRunAndLoginUrl =
                getCustomization().getFirstRunAndLoginUrl();

        // Same condition under which InitializationThread began loading the intro page; without it
        // the app goes straight on.
        if (StringUtil.isNotNullNorEmpty(firstRunAndLoginUrl)
                && getConfiguration().isCredentialsCheckPending()) {
            // If the page already finished, introScreenReady is set and the view shows now; if it
            // failed, go on; otherwise show the loading view and let introNavigationReady show the
            // page later.
            synchronized (introNavigationReadyLock) {
                splashScreenReady = true;
                if (introScreenReady) {
                    showIntroWebView();
                } else if (introScreenFailed) {
                    goToNextScreen();
                } else {
                    showLoadingView();
                }
            }
        } else {
            goToNextScreen();
        }
    }

    @Override
    public void goToNextScreen() {
        // Startup extras, minus any removed "type" key, are forwarded to the startup flow, and
        // this activity finishes so back does not return to it.
        Bundle extras = getIntent().getExtras();
        Intent intent = CompositionRoot.getStartupFlowIntentSupplier(true)
                .apply(getApplicationContext());
        if (extras != null) {
            intent.putExtras(extras);
        }
        CompositionRoot.getNavigationManager().startActivity(this, intent);
        this.finish();
    }

    /**
     * Signal that an intro navigation step finished successfully and
     * we are ready to display the intro widget to the user
     */
    private void introNavigationReady() {
        // Called for every page that finishes without error, so once splashScreenReady is set each
        // later page load calls showIntroWebView again.
        synchronized (introNavigationReadyLock) {
            introScreenReady = true;
            if (splashScreenReady) {
                showIntroWebView();
            }
        }
    }

    /**
     * Signal that an intro navigation step failed and we need to go to the
     * next window
     */
    @Override
    public void introNavigationFailed() {
        // If the timer has not yet called continueNavigation, this only records the failure and
        // continueNavigation moves on when it runs.
        synchronized (introNavigationReadyLock) {
            introScreenFailed = true;
            if (splashScreenReady) {
                goToNextScreen();
            }
        }
    }

    /**
     * Show the loading widget
     */
    private void showLoadingView() {
        runOnUiThread(new Runnable() {
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Show the intro webView
     */
    private void showIntroWebView() {
        // Same web view check as showFirstRunAndLoginView; on a flagged web view nothing is shown
        // or saved.
        if (WebViewVersionChecker.currentWebViewHasCTProblem()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    WebviewHelper.ensureWorkingWebview(AndroidSplashScreen.this);
                }
            });
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // View changes are posted to the UI thread, while the configuration save below
                // runs on the calling thread.
                splashLogo.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                getIntroWebView().setVisibility(View.VISIBLE);
                getIntroWebView().requestFocus();
            }
        });
        getConfiguration().save();
    }

    /**
     * Hide the intro webView
     */
    private void hideIntroWebView() {
        // Restores the logo and loading indicator behind the error screen.
        runOnUiThread(new Runnable() {
            public void run() {
                splashLogo.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                getIntroWebView().setVisibility(View.GONE);
            }
        });

        Configuration configuration = getConfiguration();
        configuration.save();
    }

    /**
     * Open the error page when the webview fails opening a url
     */
    private void openErrorPage() {
        // Opens the error screen with this activity as parent and no parameters; its result comes
        // back in onActivityResult with the screen id's ordinal as request code.
        getController()
                .getDisplayManager()
                .showScreenFromParent(
                        Controller.ScreenID.WEBVIEW_ERROR_SCREEN_ID, this,
                        new HashMap());
    }

    /**
     * Handle the result received when we return from the error page because the
     * user selected to retry the url.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from the web view error screen retries; the URL is rebuilt with
        // isFirstPage true while the intro has not yet been shown, without checking whether
        // credentials are still pending.
        if (requestCode == Controller.ScreenID.WEBVIEW_ERROR_SCREEN_ID
                .ordinal()) {
            String firstRunAndLoginUrl =
                    getCustomization().getFirstRunAndLoginUrl();
            if (StringUtil.isNotNullNorEmpty(firstRunAndLoginUrl)) {
                boolean isIntroAlreadyShown = getConfiguration()
                        .isIntroAlreadyShown();

                boolean isFirstPage = !isIntroAlreadyShown;

                try {
                    String url = StringUtil.getFirstRunAndLoginWebviewUrlWithParameters(firstRunAndLoginUrl, isFirstPage);
                    showFirstRunAndLoginView(url);
                } catch (Exception e) {
                }
            }
        }
    }

    private Configuration getConfiguration() {
        // Built and loaded on first use, combining the customization with a plugin manager over
        // Android source plugins, then reused by both threads.
        if (configuration == null) {
            AndroidSourcePluginFactory androidSourcePluginFactory =
                    new AndroidSourcePluginFactory(getApplicationContext());
            RefreshablePluginManager refreshablePluginManager =
                    new RefreshablePluginManager(androidSourcePluginFactory);

            configuration = new AndroidConfiguration(getApplicationContext(),
                    getCustomization(), refreshablePluginManager);

            configuration.load();
        }
        return configuration;
    }


    @Override
    public Activity getUiScreen() {
        return this;
    }

    /**
     * The WebViewClient used to load url in the webview that show the first run
     * and login webview. It takes care of handling errors in page loading that
     * might happen because of networking or other issues and launch the error
     * page allowing to retry the URL opening.
     */
    private class FirstRunAndLoginWebClient extends TweakedWebViewClient {

        private final String TAG_LOG = FirstRunAndLoginWebClient.class.getSimpleName();

        /**
         * Compared with each finished page URL after its parameters are removed.
         */
        private String callback;

        /**
         * Set by onReceivedError and consumed, then reset, in onPageFinished.
         */
        private boolean failed = false;

        /**
         * Instanciate this client with the callback URL that is used to know
         * the page is returning data to us.
         *
         * @param callback
         */
        public FirstRunAndLoginWebClient(String callback) {
            super();
            this.callback = callback;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Cleared on every page start so a script call is not accepted from a page that has
            // replaced the callback page.
            callbackPageLoaded = false;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Only records the error; it is handled when the page finishes loading.
            failed = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "finished loading page " + url);
            }

            if (failed) {
                // Opens the error screen, shows the splash logo again, and resets the flag so a
                // retried load starts clean.
                openErrorPage();
                hideIntroWebView();
                failed = false;
                return;
            }
            // Every page that finishes without error signals readiness, not only the first.
            introNavigationReady();

            if (isCallbackPage(url) && !failed) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "landed in callback page, parsing it to get parameters");
                }
                callbackPageLoaded = true;
                // The script passes the page title's inner HTML as the first value and the content
                // of the element named "bws", or '-1' when there is none, as the second; they
                // arrive in returnValues as username and password.
                view.loadUrl(
                        "javascript:window.Android.returnValues("
                                + "document.getElementsByTagName('title')[0].innerHTML, "
                                + "document.getElementsByName('bws')[0] == null ? '-1' : document.getElementsByName('bws')[0].getAttribute('content')"
                                + ");");
            }
        }

        private boolean isCallbackPage(String url) {
            // Matches only on exact equality after StringUtil.removeParameters is applied to the
            // finished URL.
            return StringUtil.removeParameters(url).equals(callback);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                Message resend) {
            // Resends form data on resubmission without asking the user.
            resend.sendToTarget();
        }
    }

    class CredentialsJavascriptInterface {

        /**
         * Invoked from page JavaScript, on a web view thread rather than the UI thread, hence the
         * volatile callbackPageLoaded read.
         */
        @JavascriptInterface
        public void returnValues(String username, String password) {
            if (!callbackPageLoaded) {
                Log.error(TAG_LOG, "returnValues ignored: current page is not the callback page");
                return;
            }
            // Passes the values to the controller created in onCreate.
            splashScreenController.returnValues(username, password);
        }
    }

    /**
     * Thread that waits until the initialization is completed and after the
     * given delay it shows the loading view if the initialization has not
     * terminated yet.
     */
    private class SplashScreenTimer extends Thread {

        private final long delayMillis;

        public SplashScreenTimer(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        @Override
        public void run() {
            try {
                long startTime = System.currentTimeMillis();
                long elapsed = 0;
                // The do-while sleeps at least once, so even a zero delay waits 100 ms.
                do {
                    sleep(100);
                    elapsed = System.currentTimeMillis() - startTime;
                } while (!forceDismiss && elapsed < delayMillis);

                // The loading view appears only when setup outlasts the minimum wait.
                if (!initializationCompleted) {
                    // Still not completed, show the loading view
                    showLoadingView();
                }

                while (!initializationCompleted) {
                    sleep(100);
                }
            } catch (InterruptedException e) {
                // If the wait is interrupted just proceed normally
            } finally {
                // Runs in finally, so an interrupted wait still proceeds to navigation.
                continueNavigation();
            }
        }
    }

    /**
     * Thread to perform some initialization
     */
    private class InitializationThread extends Thread {

        @Override
        public void run() {
            String firstRunAndLoginUrl =
                    getCustomization().getFirstRunAndLoginUrl();

            // Loading starts here so the page loads alongside the rest of setup;
            // showFirstRunAndLoginView posts the work to the UI thread.
            if (StringUtil.isNotNullNorEmpty(firstRunAndLoginUrl)
                    && getConfiguration().isCredentialsCheckPending()) {
                boolean isIntroAlreadyShown = getConfiguration()
                        .isIntroAlreadyShown();

                boolean isFirstPage = !isIntroAlreadyShown;

                try {
                    String url =
                            StringUtil.getFirstRunAndLoginWebviewUrlWithParameters(
                                    firstRunAndLoginUrl, isFirstPage);
                    showFirstRunAndLoginView(url);
                } catch (Exception e) {
                }
            }

            SubscriptionHandler subscriptionHandler =
                    new SubscriptionHandler(getConfiguration());
            ServerCapsHandler serverCapsHandler =
                    new ServerCapsHandler(getConfiguration(),
                            subscriptionHandler);
            // Starts the server capabilities check through a handler that also receives the
            // subscription handler.
            serverCapsHandler.startServerCapsCheck(true, true);

            // Services and devices are refreshed only when no credentials check is pending.
            if (!getConfiguration().isCredentialsCheckPending()) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "refresh external services");
                }
                ExternalServices externalServices =
                        getController().getExternalServices();
                if (externalServices != null) {
                    externalServices.refreshAllServices(null);
                }
                Devices devices = getController().getDevices();
                if (devices != null) {
                    devices.refreshDevices();
                }
            }

            Intent intent = getIntent();
            if (intent != null) {
                // A data URI on the launch intent is parsed and dispatched; a string that
                // java.net.URI cannot parse is only logged.
                Uri data = intent.getData();
                if (data != null) {
                    try {
                        handleClientAction(URI.create(data.toString()));
                    } catch (IllegalArgumentException e) {
                        Log.error(TAG_LOG, "Cannot parse intent data as a client action URI");
                    }
                }
            }
            // Set last; because the field is volatile, the timer thread that reads it true also
            // sees the writes made before it.
            initializationCompleted = true;
        }
    }

}
