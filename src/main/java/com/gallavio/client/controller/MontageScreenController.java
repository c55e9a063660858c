/*
 * Prepares and reports playback of a montage identified by a label id, which must be set through
 * setLabelId first. prepareMontageUrl runs a profile query, replaces the WebView's cookies with
 * those held by the SAPI connection adapter, and returns the server address with a montage path
 * and query parameters attached. reportPrivateMontagePlay sends one signed GET per configured
 * reporting URL on the io scheduler, without waiting for or returning results.
 */
package com.gallavio.client.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MontageScreenController {
    private static final String TAG_LOG = MontageScreenController.class.getSimpleName();

    private String labelId;

    private Context context;

    public MontageScreenController(Context context) {
        this.context = context;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public String prepareMontageUrl() throws Exception {
        String address = StringUtil.extractAddressFromUrl(Controller.getInstance().getConfiguration().getSyncUrl());
        String montageUrl = address + "/morphcast/";

        // The label id check comes after the address lookup but before any network or cookie work,
        // so an unset id fails without touching the session or the WebView cookies.
        if(labelId == null) {
            throw new IllegalStateException("Not enough data provided for montage play.");
        }

        // The profile query runs before the cookie copy, and any exception it throws propagates
        // out of this method before existing cookies are cleared.
        ensureValidSession();
        setupSessionCookies();

        return computeFromLabelId(montageUrl, labelId);
    }

    /**
     * Report openening of a private montages which is identified by label id
     *
     * url parameters for reporting: brandid, owner, player, lid (label id), timestamp, v
     *
     * where v equals the md5 hash of
     *
     * owner:player:lid:watermark:timestamp
     */
    public void reportPrivateMontagePlay() throws IOException {
        ProfileModel profile = Controller.getInstance().getConfiguration().getProfileModel();
        String brandId = Controller.getInstance().getConfiguration().getSystemInformationModel().getBrandId();
        if (profile == null || brandId == null) {
            return;
        }

        // The hashed user id and the timestamp are computed once and shared by every reporting
        // URL, so all reports of one play carry identical parameters.
        String md5Userid = StringUtil.md5String(profile.getUserid());
        String timestamp = String.valueOf(System.currentTimeMillis());

        List<String> montagesReportingUrls = Controller.getInstance().getConfiguration().getSystemInformationModel().getMontagesReportingUrls();
        // Each report is its own fire-and-forget Completable on the io scheduler; a failure is
        // only logged and does not stop the others, and an empty list sends nothing.
        for(final String reportingUrl : montagesReportingUrls) {
            Completable.fromRunnable(() -> reportMontage(reportingUrl, brandId, md5Userid, timestamp))
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> {},
                            error -> Log.error(TAG_LOG, "Something went wrong", error)
                    );
        }

    }

    protected void reportMontage(final String reportingUrl, String brandId, String md5Userid, String timestamp) {
        String watermark = "";
        // Owner and player are both the hashed id of the current user.
        String owner = md5Userid;
        String player = md5Userid;

        // The label id is read from the field when this runs on the io thread, not when the report
        // was requested.
        String validationKey = computeValidationKey(owner, player, labelId, watermark, timestamp);

        String uri = Uri.parse(reportingUrl).buildUpon()
                .appendQueryParameter("brandid", brandId)
                .appendQueryParameter("owner", owner)
                .appendQueryParameter("player", player)
                .appendQueryParameter("lid", labelId)
                .appendQueryParameter("timestamp", timestamp)
                .appendQueryParameter("v", validationKey)
                .build().toString();

        reportUrl(uri);
    }

    protected void reportUrl(final String urlString) {
        try {
            Log.debug(TAG_LOG, () -> "Reporting montage play: " + urlString);
            URL url = new URL(urlString);
            HttpURLConnection request = (HttpURLConnection) url.openConnection();
            request.setRequestMethod("GET");

            // Reading the input stream makes HttpURLConnection actually send the request; the body
            // is discarded, and any IOException, including one raised for an error status by
            // getInputStream, is logged and swallowed.
            request.getInputStream().close();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Error while reporting montages.", e);
        }
    }

    protected String computeValidationKey(String owner, String player, String labelId, String watermark, String timestamp) {
        // Fields are joined with colons in the fixed order owner, player, label id, watermark,
        // timestamp before hashing, so changing the order or any field changes the key.
        String sequence = owner + ":" + player + ":" + labelId + ":" + watermark + ":" + timestamp;
        return StringUtil.md5String(sequence);
    }

    private void ensureValidSession() throws Exception {
        Configuration configuration = Controller.getInstance().getConfiguration();
        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        // The response is ignored; only success or a thrown exception matters to the caller.
        sapiHandler.query("profile", "get", null, null, null, "GET");
    }

    /**
     * Extracts the cookies from the connection and provides them to the CookieManager for the web view
     */
    private void setupSessionCookies() {
        // Existing WebView cookies are removed first so only the adapter's cookies remain
        // afterwards.
        clearCookies();

        CookieManager cookieManager = CookieManager.getInstance();
        for(HttpCookie cookie : PlatformFactory.getInstance().createHttpConnectionAdapterForSapi().getCookies()) {
            // Only name and value are carried over, set under the cookie's domain; path, expiry
            // and secure flags are not passed to the WebView.
            String value = cookie.getName() + "=" + cookie.getValue();
            cookieManager.setCookie(cookie.getDomain(), value);
        }
    }

    private void clearCookies() {
        // LOLLIPOP_MR1 is API 22; from there CookieManager clears and persists directly, while
        // below it CookieSyncManager wraps the removal and the final sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private static String computeFromLabelId(String url, String labelId) {
        String validationKey = SapiStore.getInstance().getValidationKey();
        // Example: with url A/morphcast/, key K and label L the result is
        // A/morphcast/?validationkey=K&labelid=L&embedded=true; values are appended without URL
        // encoding.
        String params = "?validationkey=" + validationKey;
        params += "&labelid=" + labelId;
        params += "&embedded=true";

        return url + params;
    }
}
