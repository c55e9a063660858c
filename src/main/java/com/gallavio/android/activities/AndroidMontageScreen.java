/*
 * Plays a montage in a WebView once its URL has been prepared off the main thread. onCreate hands
 * an optional LABEL_ID extra to the controller, saves in the configuration that the montage was
 * played, and enables JavaScript and DOM storage on the WebView. The URL is computed on an io
 * scheduler and loaded on the main thread, after which the play is reported; a failure shows a
 * localized message and closes the screen. onDestroy tears the WebView down and nulls the field,
 * which the load callback and back handling both check.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MontageScreenController;
import com.gallavio.client.ui.MontageScreen;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AndroidMontageScreen extends ScreenBasicFragmentActivity implements MontageScreen {

    private WebView webView;
    private ProgressBar progressBar;
    private MontageScreenController montageScreenController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        montageScreenController = new MontageScreenController(getApplicationContext());

        final Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("LABEL_ID")) {
            montageScreenController.setLabelId(extras.getString("LABEL_ID"));
        }

        setContentView(R.layout.act_montage);

        Configuration conf = Controller.getInstance().getConfiguration();
        // The played flag is saved before the URL is prepared, so it is recorded even if
        // preparation later fails.
        conf.setMontagePlayed(true);
        conf.save();

        webView = (WebView) findViewById(R.id.montage_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setKeepScreenOn(true);

        progressBar = (ProgressBar) findViewById(R.id.montage_progressbar);

        // fromCallable runs prepareMontageUrl on an io thread, and both the URL and any error are
        // delivered on the main thread, where WebView calls are made.
        Observable.fromCallable(() -> {
            return montageScreenController.prepareMontageUrl();
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                (url) -> {
                    // The screen may have been closed while the URL was prepared.
                    if (webView == null) {
                        return;
                    }
                    webView.loadUrl(url);
                    // The play is reported only on the success path, after the load has been
                    // started.
                    montageScreenController.reportPrivateMontagePlay();
                }, (error) -> {
                    handlePlayError();
                });
    }

    private void handlePlayError() {
        Controller.getInstance().getDisplayManager().showMessage(
                Controller.getInstance().getLocalization().getLanguage("montage_play_error"));

        finish();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.MONTAGE_SCREEN_ID;
    }

    @Override
    public void onBackPressed() {

        // Back first walks the page history and leaves the screen only when there is nothing to go
        // back to.
        if (this.webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        destroyWebView();
        super.onDestroy();
    }

    private void destroyWebView() {
        // Nulling the field marks the view as destroyed for the pending URL callback and for
        // onBackPressed.
        if (this.webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public Activity getUiScreen() {
        return this;
    }

    private class CustomWebChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar stays visible for any progress below 100 and is hidden once loading reports
            // completion.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
