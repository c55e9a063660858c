package com.gallavio.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.AndroidDialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.HttpUtil;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.WebViewVersionChecker;
import com.jazz.androidsync.R;

/**
 * InvitationToRate class
 * <p/>
 * This class has all code needed to show the invitation to rate dialog
 * <p/>
 * There are two modes for deciding if we need to show the dialog or not:
 * *      1) automatically: the {@link #run()} is called at app startup and checks
 * *      some parameters like the time from first app installation
 * *      and the times the app has been opened / resumed with no additional clicks
 * *      2) the user itself can explicitly require the dialog from the menu, so the {@link #forceShow()}
 * *      is called and no checks about parameters are done
 */
public class InvitationToRate {

    /**
     * Bridge exposed to the page script as "omh". The WebView calls these methods on a background
     * thread, not the UI thread.
     */
    public class OmhJavaScriptInterface {
        @JavascriptInterface
        public void invitationToRateCancelled() {
            InvitationToRate.this.handleCancelled();
        }

        @JavascriptInterface
        public void invitationToRateCompleted(String link) {
            InvitationToRate.this.handleCompleted(link);
        }
    }

    private static final String TAG_LOG = "InvitationToRate";

    /**
     * Lock guarding the showing of the dialog
     */
    private static final Object alertDialogLock = new Object();

    private Activity mActivity;     // The parent activity
    private AlertDialog alertDialog;

    private String mUrl;

    /**
     * The number of days user has to use the app before we show the prompt
     */
    private int mMinDaysUntilInitialPrompt;

    /**
     * The number of launches user has to use the app before we show the prompt (after {@link #mMinDaysUntilInitialPrompt}
     * have elapsed)
     */
    private int mMinLaunchesUntilNextPrompt;

    private AndroidDisplayManager displayManager;
    private Configuration configuration;

    /**
     * Constructor
     */
    public InvitationToRate(Activity activity) {
        mActivity = activity;

        AppInitializer appInitializer = AppInitializer.i(activity);
        configuration = appInitializer.getConfiguration();
        displayManager = appInitializer.getDisplayManager();

        mMinLaunchesUntilNextPrompt = appInitializer.getCustomization().getInvitationToRateMinLaunchesUntilPrompt();
        mMinDaysUntilInitialPrompt = appInitializer.getCustomization().getInvitationToRateMinDaysUntilPrompt();
        mUrl = appInitializer.getCustomization().getInvitationToRateUrl();
    }

    /**
     * force the showing of the alert dialog. This is called from menu when
     * the user explicitly requests to see the dialog
     */
    public void forceShow() {
        showDialog();
    }

    /**
     * The method must be called at activity startup time. <br>
     * It checks some conditions and than ( only if the conditions are all true )
     * shows the invitation to rate dialog
     * <p/>
     * Invite user to fill cloud feedback form in web-based dialog, if not already shown
     */
    public void run() {
        // Each of these early returns happens before the launch counter is touched. Launches made
        // while offline, unsupported or with the page unreachable are not counted.
        if (StringUtil.isNullOrEmpty(mUrl)) {
            Log.debug(TAG_LOG, () -> "Empty invitation to rate url");
            return;
        }

        if (!PlatformFactory.createNetworkStatus().isConnected()) {
            Log.debug(TAG_LOG, () -> "No network on device.");
            return;
        }
        if (!FeaturesHelper.isFeatureSupported(ServerCaps.Feature.WEB_INVITATION_TO_RATE)) {
            Log.debug(TAG_LOG, () -> "Server does not provide web-based invitation to rate");
            return;
        }

        // Check if the invitation to rate url is available ( cannot show a link we cannot follow )
        if (!HttpUtil.isAvailable(mUrl)) {
            Log.debug(TAG_LOG, () -> "Unable to find invitation to rate page");
            return;
        }

        long now = System.currentTimeMillis();
        long timestampOfFirstLaunch = configuration.getInvitationToRateTimestampOfAbsoluteFirstLaunch();
        // Zero means nothing has been stored yet. The first run that passes the checks above
        // starts the day count.
        if (timestampOfFirstLaunch == 0) {
            timestampOfFirstLaunch = now;
            configuration.setInvitationToRateTimestampOfAbsoluteFirstLaunch(timestampOfFirstLaunch);
        }

        // Increment the launch counter
        int launches = configuration.getInvitationToRateNumberOfLaunchesSinceLastPrompt();
        // This increment is persisted only by the save() calls further down.
        launches += 1;
        configuration.setInvitationToRateNumberOfLaunchesSinceLastPrompt(launches);

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Invitation to Rate requirements:");
            Log.debug(TAG_LOG, "(" + now + "-" + timestampOfFirstLaunch + ") >= (" + mMinDaysUntilInitialPrompt + "*86400000)");
            Log.debug(TAG_LOG, "(" + launches + " >= " + mMinLaunchesUntilNextPrompt + ")");
        }

        // Show the dialog if minimum number of days and launches has elapsed / occured.
        if ((now - timestampOfFirstLaunch >= mMinDaysUntilInitialPrompt * 86400000L) && (launches >= mMinLaunchesUntilNextPrompt)) {
            // This can return without showing anything, for example when the dialog was shown
            // before. The dialog itself is built later on the UI thread.
            showDialog();

            // Reset the number of launches for the next time
            if (configuration.isInvitationToRateAlreadyShown()) {
                configuration.setInvitationToRateNumberOfLaunchesSinceLastPrompt(0);
                configuration.save();
            } else {
                configuration.save();
            }
        } else {
            // To perform the increments above
            configuration.save();
        }
    }

    /**
     * Shows the invitation to rate page in a web view dialog.
     */
    private void showDialog() {
        if (WebViewVersionChecker.currentWebViewHasCTProblem()) {
            Log.info(TAG_LOG, () -> "WebView has Symantec Certificate Transparency Issue, skipping invitation to rate.");
            return;
        }

        // Holding the lock while reading and setting the flag means a second concurrent call sees
        // true and returns.
        synchronized (alertDialogLock) {
            // Do not open the dialog if already shown.
            boolean alreadyShown = configuration.isInvitationToRateAlreadyShown();
            if (alreadyShown) {
                Log.debug(TAG_LOG, () -> "Invitation to Rate is already shown, return with no action");
                return;
            }

            try {
                // The lambda is only posted when called off the UI thread. The flag below can
                // therefore be set before the dialog exists.
                mActivity.runOnUiThread(() -> {
                    // Inflate the view from the parent activity
                    LayoutInflater factory = mActivity.getLayoutInflater();
                    View alertView = factory.inflate(R.layout.vw_invitationtorate, null);

                    WebView webView = alertView.findViewById(R.id.invitationtorate_webview);
                    setupWebView(webView);

                    // Load form for invitation to rate
                    webView.loadUrl(mUrl);

                    // Display the dialog
                    alertDialog = new AndroidDialogManager().showAlertDialog((Screen) mActivity,
                            null, alertView, () -> handleCancelled());
                });

                // Our dialog is opened now, set the flag
                configuration.setInvitationToRateAlreadyShown(true);
                configuration.save();
            } catch (Exception ex) {
                // Whatever happens here should not have any impact on the calling Activity, as InvitationToRate is an additional
                // functionality. If anything goes wrong, just log the error and set the flag to false so this can be tried again
                // in the next activity
                Log.debug(TAG_LOG, () ->"Failed to show invitation to rate dialog " + ex.toString());
                configuration.setInvitationToRateAlreadyShown(false);
                configuration.save();
            }
        }
    }

    private void setupWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Fully transparent background.
        webView.setBackgroundColor(0x00000000);
        webView.setKeepScreenOn(true);

        // Every navigation stays inside this WebView rather than opening another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            // A load error of the main page closes the whole dialog.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                Log.error(TAG_LOG, () -> "Failed to load invitation to rate page " + error.toString());
                if (request.isForMainFrame()) {
                    InvitationToRate.this.handleCancelled();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                Log.error(TAG_LOG, () -> "Failed to load invitation to rate page " + errorResponse.toString());
                if (request.isForMainFrame()) {
                    InvitationToRate.this.handleCancelled();
                }
            }
        });

        // The name must match the object the page script calls.
        webView.addJavascriptInterface(new OmhJavaScriptInterface(), "omh");
    }

    /**
     * Clears the flag so the dialog can appear again. The finally block closes the dialog even if
     * saving throws.
     */
    private void handleCancelled() {
        // The invitation was dismissed, allow it to be shown again
        try {
            configuration.setInvitationToRateAlreadyShown(false);
            configuration.save();
        } finally {
            closeAlertDialog();
        }
    }

    /**
     * Keeps the flag set, so the automatic check never shows the dialog again. Failing to open the
     * link is only logged.
     */
    private void handleCompleted(final String link) {
        // User feedback has been successfully sent
        // Try to rate the app by following completion link
        try {
            configuration.setInvitationToRateAlreadyShown(true);
            configuration.save();

            if (StringUtil.isNotNullNorEmpty(link)) {
                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception e) {
                    Log.error(TAG_LOG, () -> "Failed to load completion link: " + link, e);
                }
            }
        } finally {
            closeAlertDialog();
        }
    }

    /**
     * Closes the dialog
     */
    private synchronized void closeAlertDialog() {
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } finally {
            synchronized (alertDialogLock) {
                alertDialogLock.notifyAll();
            }
        }
    }
}
