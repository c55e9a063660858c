package com.gallavio.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

/**
 * Gets the user a WebView that can open the pages of the service: the store page of the WebView
 * package, to update it.
 */
public class WebviewHelper {

    private static final String TAG_LOG = "WebviewHelper";

    private static final String DEFAULT_WEBVIEW_PACKAGE = "com.google.android.webview";

    public static void ensureWorkingWebview(Activity activity) {
        PackageInfo webViewPackage = WebViewVersionChecker.getCurrentWebViewPackage();
        String packageName = webViewPackage != null ? webViewPackage.packageName : DEFAULT_WEBVIEW_PACKAGE;
        Log.info(TAG_LOG, () -> "Asking the user to update the WebView " + packageName);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
