package com.gallavio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;

/**
 * Tells whether the system WebView is one of the releases (major version 53) that reject valid
 * Symantec certificates because of their Certificate Transparency check, so pages of the service
 * cannot load in it until the WebView is updated.
 */
public class WebViewVersionChecker {

    private static final String TAG_LOG = "WebViewVersionChecker";

    private static final String CT_PROBLEM_MAJOR_VERSION = "53";

    /**
     * The WebView package before Android 8, when the system cannot be asked for the current one.
     */
    private static final String WEBVIEW_PACKAGE = "com.google.android.webview";

    public static boolean currentWebViewHasCTProblem() {
        PackageInfo webViewPackage = getCurrentWebViewPackage();
        if (webViewPackage == null || webViewPackage.versionName == null) {
            return false;
        }
        boolean hasProblem = webViewPackage.versionName.startsWith(CT_PROBLEM_MAJOR_VERSION + ".");
        if (hasProblem) {
            Log.info(TAG_LOG, () -> "WebView " + webViewPackage.versionName + " has the Certificate Transparency problem");
        }
        return hasProblem;
    }

    /**
     * The package that provides the WebView, or null when there is none.
     */
    public static PackageInfo getCurrentWebViewPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage();
        }
        Context context = ((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(WEBVIEW_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
