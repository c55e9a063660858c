/*
 * Shows a privacy page in a WebView and connects it to native code through a JavaScript object.
 * When the page calls readyForPermissions, the screen lists Android permission groups and keeps
 * the four it maps to web names. It wraps them in JSON, Base64-encodes it and passes it to the
 * page's Privacy.showPermissions. When the page calls goToNativeView with an action name, the
 * matching native settings screen opens. Link clicks are split three ways: mail links go to a mail
 * app, other origins open outside the app, and same-origin pages stay in the WebView.
 */
package com.gallavio.ui.privacy;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidSettingsScreen;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.functional.Optional;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.ui.IntentBuilder;
import com.gallavio.ui.webview.WebViewScreen;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;
import com.gallavio.util.Pair;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivacyWebViewScreen extends WebViewScreen {
    /**
     * Page scripts reach the bridge under this global name, for example
     * androidApp.readyForPermissions().
     */
    public static final String JAVASCRIPT_OBJECT_NAME = "androidApp";

    private final String TAG_LOG = PrivacyWebViewScreen.class.getSimpleName();

    @Override
    protected void configureWebview(WebView webView) {
        super.configureWebview(webView);
        webView.addJavascriptInterface(new PrivacyPageJavascriptInterface(), JAVASCRIPT_OBJECT_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the screen returns, for example from the system app settings, so the
        // page starts over and can ask for permissions again.
        getWebView().reload();
    }

    @Override
    protected WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            @SuppressWarnings("all")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links go to a mail app through ACTION_SENDTO, and true stops the WebView
                // from loading them. URLs from another origin open outside the app; same-origin
                // URLs load in the WebView.
                if (url.toLowerCase().startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                if (!isSameOrigin(view.getUrl(), url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                return false;
            }
        };
    }

    private static boolean isSameOrigin(String current, String target) {
        if (current == null || target == null) {
            return false;
        }
        Uri a = Uri.parse(current);
        Uri b = Uri.parse(target);
        return a.getScheme() != null && a.getHost() != null
                && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getPort() == b.getPort();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Base64 keeps quotes in the JSON from breaking the single-quoted JavaScript string.
     * evaluateJavascript is used from KitKat onward, and a javascript: URL on older versions.
     */
    private void sendPermissions() {
        String sJS = "Privacy.showPermissions('" + Base64.encodeToString(getJsonObject().toString().getBytes(), false) + "');";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //noinspection all
            getWebView().evaluateJavascript(sJS, null);
        } else {
            getWebView().loadUrl("javascript:" + sJS);
        }
    }

    @NonNull
    private JSONObject getJsonObject() {
        // Produces {"data":{"permissions":[{"contacts":true},{"sms":false}]}}, with one single-key
        // object per mapped group, in listing order.
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();

        for (Pair<String, Boolean> p : getAllPermissionGroups()) {
            String key = p.getLeft();
            Boolean value = p.getRight();

            // If one entry fails to build, only that entry is skipped and the rest are still sent.
            try {
                JSONObject object = new JSONObject();
                object.put(key, value);
                array.put(object);
            } catch (Exception jsonError) {
                // ignore
            }
        }

        try {
            data.put("permissions", array);
            result.put("data", data);
        } catch (JSONException jsonError) {
            Log.error(TAG_LOG, "error creating json permission object", jsonError);
            jsonError.printStackTrace();
        }
        return result;
    }

    /**
     * Runs synchronously through blockingGet; groups the mapper does not know are dropped, so the
     * list holds at most the four mapped groups.
     */
    private List<Pair<String, Boolean>> getAllPermissionGroups() {
        final PermissionGroupMapper mapper = new PermissionGroupMapper();

        return Observable.fromIterable(Permissions.listAllPermissionGroup(getApplicationContext()))
                .flatMapMaybe(mapper::toWebPermission)
                .toList()
                .blockingGet();
    }

    /**
     * Opens the system details page for this app's package in a new task, kept out of history and
     * out of recents.
     */
    @NonNull
    private Intent getOpenNativeApplicationSettingsIntent() {
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    public static PrivacyWebViewScreenScreenIntentBuilder getIntentBuilder() {
        return PrivacyWebViewScreenScreenIntentBuilder.getBuilder(PrivacyWebViewScreen.class);
    }

    /**
     * Puts the title and URL into the intent bundle under PARAM_TITLE and PARAM_URL.
     */
    public static class PrivacyWebViewScreenScreenIntentBuilder extends IntentBuilder {

        protected PrivacyWebViewScreenScreenIntentBuilder(Class screenClass) {
            super(screenClass);
        }

        public static PrivacyWebViewScreenScreenIntentBuilder getBuilder(Class screenClass) {
            return new PrivacyWebViewScreenScreenIntentBuilder(screenClass);
        }

        public PrivacyWebViewScreenScreenIntentBuilder withTitle(String title) {
            bundle.putString("PARAM_TITLE", title);
            return this;
        }

        public PrivacyWebViewScreenScreenIntentBuilder withUrl(String url) {
            bundle.putString("PARAM_URL", url);
            return this;
        }
    }

    public class PrivacyPageJavascriptInterface {
        public static final String PERSONAL_INFO = "personalInfo";
        public static final String TROUBLESHOOTING = "troubleshooting";
        public static final String STORAGE = "storage";
        public static final String DEVICE_SETTINGS = "deviceSettings";
        public static final String ANALYTICS = "analytics";

        /**
         * Bridge methods are called on a WebView background thread, so the WebView work in
         * sendPermissions is moved to the UI thread.
         */
        @JavascriptInterface
        public void readyForPermissions() {
            runOnUiThread(PrivacyWebViewScreen.this::sendPermissions);
        }

        /**
         * Personal info and storage open tabs 0 and 1 of the account settings screen, and
         * troubleshooting and analytics both open the general settings screen. An unknown action
         * leaves the Optional empty, so nothing starts.
         */
        @JavascriptInterface
        public void goToNativeView(String action) {
            Optional<Intent> maybeNativeActionIntent = Optional.empty();
            final PrivacyWebViewScreen context = PrivacyWebViewScreen.this;

            switch (action) {
                case PERSONAL_INFO:
                    maybeNativeActionIntent = Optional.of(AndroidAccountSettingsScreen.getIntentBuilder()
                            .withTab(0).build(context));
                    break;
                case TROUBLESHOOTING:
                    maybeNativeActionIntent = Optional.of(AndroidSettingsScreen.getIntentBuilder()
                            .build(context));
                    break;
                case STORAGE:
                    maybeNativeActionIntent = Optional.of(AndroidAccountSettingsScreen.getIntentBuilder()
                            .withTab(1).build(context));
                    break;
                case DEVICE_SETTINGS:
                    maybeNativeActionIntent = Optional.of(getOpenNativeApplicationSettingsIntent());
                    break;
                case ANALYTICS:
                    maybeNativeActionIntent = Optional.of(AndroidSettingsScreen.getIntentBuilder()
                            .build(context));
                    break;
            }

            maybeNativeActionIntent.ifPresent(it -> {
                CompositionRoot.getNavigationManager().startActivity(context, it);
            });
        }
    }

    /**
     * Maps four Android permission-group names to the names the page uses; the map cannot be
     * changed after creation.
     */
    protected static class PermissionGroupMapper {
        private final Map<String, String> map = createMap();

        private static Map<String, String> createMap() {
            final Map<String, String> map = new HashMap<>();

            map.put(Manifest.permission_group.CONTACTS, "contacts");
            map.put(Manifest.permission_group.PHONE, "phone");
            map.put(Manifest.permission_group.SMS, "sms");
            map.put(Manifest.permission_group.STORAGE, "device_storage");
            return Collections.unmodifiableMap(map);
        }

        /**
         * A pair whose group has a mapping keeps its Boolean under the web name, so (CONTACTS,
         * true) becomes ("contacts", true); an unmapped group such as CALENDAR yields an empty
         * Maybe.
         */
        public Maybe<Pair<String, Boolean>> toWebPermission(Pair<String, Boolean> p) {
            final String androidPermission = p.getLeft();

            if (!map.containsKey(androidPermission)) {
                return Maybe.empty();
            }

            return Maybe.just(new Pair<>(map.get(androidPermission), p.getRight()));
        }
    }
}
