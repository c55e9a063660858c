/*
 * Reads the title, callback and start address from the intent extras, then fills the screen with a
 * web view that runs scripts and keeps DOM storage. After every finished page the client checks
 * whether the address starts with the callback; on a match the screen returns RESULT_OK with the
 * page title. Back and the toolbar's home button step back through the page history before leaving
 * the screen, and the history survives recreation through the saved state.
 */
package com.gallavio.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

/**
 * Shows a web page of the service (PARAM_URL, titled PARAM_TITLE). When the page reaches the
 * PARAM_CALLBACK address the screen closes with RESULT_OK and the title of that page in
 * RESULT_TITLE (the external signup puts the new account's credentials there).
 */
public class WebViewScreen extends ScreenBasicFragmentActivity {

    public static final String PARAM_URL = "PARAM_URL";
    public static final String PARAM_CALLBACK = "PARAM_CALLBACK";
    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String RESULT_TITLE = "RESULT_TITLE";

    private WebView webView;
    private String callbackUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra(PARAM_TITLE);
        // A missing title shows as empty instead of null.
        setTitle(title != null ? title : "");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // May be null or empty; then no page ends the screen and only back closes it.
        callbackUrl = intent.getStringExtra(PARAM_CALLBACK);

        webView = new WebView(this);
        configureWebview(webView);
        setContentView(webView);
        // On recreation the saved history and page are restored instead of loading the start
        // address again.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(intent.getStringExtra(PARAM_URL));
        }
    }

    protected void configureWebview(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The client comes from the overridable getWebViewClient, so a subclass can replace the
        // callback check.
        webView.setWebViewClient(getWebViewClient());
    }

    protected WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A prefix test: the callback address followed by a further path or a query string
                // still matches.
                if (StringUtil.isNotNullNorEmpty(callbackUrl) && url != null && url.startsWith(callbackUrl)) {
                    Intent result = new Intent();
                    result.putExtra(RESULT_TITLE, view.getTitle());
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            }
        };
    }

    protected WebView getWebView() {
        return webView;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate.
        webView.saveState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // For example, after following two links, back twice returns to the start page and a third
        // back closes the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WEB_VIEW_SCREEN_ID;
    }
}
