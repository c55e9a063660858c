package com.gallavio.android.activities.view;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.util.Log;

/**
 * WebViewClient of the app's web views: a page whose SSL certificate does not validate is
 * refused, the default, also when the client is told to skip certificate checks (the app's
 * ssl_certificate_skipped setting).
 */
public class TweakedWebViewClient extends WebViewClient {

    private static final String TAG_LOG = TweakedWebViewClient.class.getSimpleName();

    private final boolean skipSslCertificate;

    public TweakedWebViewClient() {
        this(false);
    }

    public TweakedWebViewClient(boolean skipSslCertificate) {
        this.skipSslCertificate = skipSslCertificate;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (skipSslCertificate) {
            Log.info(TAG_LOG, "Not skipping SSL error " + error.getPrimaryError() + " on " + error.getUrl());
            handler.cancel();
        } else {
            Log.error(TAG_LOG, "SSL error " + error.getPrimaryError() + " on " + error.getUrl());
            handler.cancel();
        }
    }
}
