/*
 * Runs the OAuth2 authorization in a web view and turns its result into stored credentials
 * followed by a login. initScreen builds the authorization url, drawing a fresh state and, when
 * enabled, a nonce, and loads it. The screen then feeds page titles to parseParameters and urls to
 * parseUrl, and both end in handleParameters. That method shows a retry dialog for an error, saves
 * tokens handed back directly, or, for a code whose state matches, exchanges the code on a
 * background thread through requestAccessToken, which also checks the nonce in the id token. The
 * fields state, nonce and authorizationReceived carry one attempt across these calls, so a code is
 * accepted only after buildAuthorizationUrl has run, and each initScreen starts a new attempt.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.ui.OAuth2WebViewScreen;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.CookieManagerProvider;
import com.gallavio.sapisync.sapi.NotAuthenticatedHttpClientProvider;
import com.gallavio.sync.OAuth2Credentials;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Drives the OAuth2 login in a web view: opens the authorization page built from the oauth2_*
 * customization, reads the code (or the tokens) the pages hand back in their title or in the
 * redirect url, exchanges the code at the access token url, saves the tokens as the OAuth2
 * credentials and then starts the normal login.
 */
public class OAuth2ScreenController {

    private static final String TAG_LOG = "OAuth2ScreenController";

    /**
     * Names of the standard OAuth2 parameters, read from page titles, redirect urls and the token
     * response.
     */
    private static final String PARAM_CODE = "code";
    private static final String PARAM_ERROR = "error";
    private static final String PARAM_STATE = "state";
    private static final String PARAM_ACCESS_TOKEN = "access_token";
    private static final String PARAM_REFRESH_TOKEN = "refresh_token";
    private static final String PARAM_EXPIRES_IN = "expires_in";
    private static final String PARAM_ID_TOKEN = "id_token";

    /**
     * Key names of the token JSON saved as credentials; pages may also hand tokens back under
     * these names, so handleParameters accepts both spellings.
     */
    private static final String JSON_ACCESS_TOKEN = "accesstoken";
    private static final String JSON_REFRESH_TOKEN = "refreshtoken";
    private static final String JSON_EXPIRES_IN = "expiresin";
    private static final String JSON_MSISDN = "msisdn";

    protected OAuth2WebViewScreen oauth2WebViewScreen;
    protected Controller controller;
    protected Configuration configuration;
    protected Customization customization;
    protected Localization localization;

    /**
     * The state and nonce sent with the last authorization request.
     */
    private String state;
    /**
     * Null when nonce validation is disabled, which also skips the id token check in
     * requestAccessToken.
     */
    private String nonce;

    /**
     * Set once a code or token has been taken from a page, so the pages shown while the login
     * runs are not parsed again.
     */
    private boolean authorizationReceived = false;

    public OAuth2ScreenController(OAuth2WebViewScreen oauth2WebViewScreen, Controller controller) {
        this.oauth2WebViewScreen = oauth2WebViewScreen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
    }

    /**
     * The web view screen is also the listener of the successful login.
     */
    protected AuthenticationController createAuthenticationController() {
        return com.gallavio.ui.CompositionRoot.getAuthenticationController(oauth2WebViewScreen, oauth2WebViewScreen);
    }

    /**
     * Loads the authorization page in the web view.
     */
    public void initScreen(boolean isNewSession) {
        // Reset so the pages of this attempt are parsed again; left true, handleParameters would
        // ignore every new code.
        authorizationReceived = false;
        oauth2WebViewScreen.setWebViewVisibility(true);
        // buildAuthorizationUrl replaces state and nonce here, so a code coming from a page of an
        // earlier attempt fails the state check.
        oauth2WebViewScreen.startOAuth2WebView(buildAuthorizationUrl(), isNewSession);
    }

    /**
     * Appends the parameters to the customized authorization uri with '?' or, when the uri already
     * has a query, '&': for example "auth?x=1" becomes
     * "auth?x=1&response_type=code&client_id=...".
     */
    protected String buildAuthorizationUrl() {
        state = UUID.randomUUID().toString();
        String url = customization.getOAuth2AuthTokenUri();
        StringBuilder res = new StringBuilder(url);
        res.append(url.indexOf('?') == -1 ? '?' : '&');
        res.append("response_type=code");
        res.append("&client_id=").append(StringUtil.encodeURLString(customization.getOAuth2ClientId()));
        res.append("&redirect_uri=").append(StringUtil.encodeURLString(customization.getOAuth2RedirectUri()));
        // An empty or null scope is left out rather than sent as "scope=".
        if (StringUtil.isNotNullNorEmpty(customization.getOAuth2Scope())) {
            res.append("&scope=").append(StringUtil.encodeURLString(customization.getOAuth2Scope()));
        }
        // State and nonce are UUID strings, made only of hex digits and hyphens, so they go into
        // the url unencoded.
        res.append("&state=").append(state);
        if (customization.getOAuth2NonceValidationEnabled()) {
            nonce = UUID.randomUUID().toString();
            res.append("&nonce=").append(nonce);
        } else {
            nonce = null;
        }
        // Extra parameters are appended as they are, not encoded; a leading '&' is added only when
        // missing, so "prompt=login" and "&prompt=login" give the same url.
        String extra = customization.getOAuth2ExtraParameters();
        if (StringUtil.isNotNullNorEmpty(extra)) {
            res.append(extra.startsWith("&") ? "" : "&").append(extra);
        }
        return res.toString();
    }

    /**
     * The last session was logged out for invalid credentials: the warning bar tells the user.
     */
    public void checkForceLogout() {
        AutologoutWarningDisplayer.invalidCredentials(controller);
    }

    /**
     * The last session was logged out because the user is disabled.
     */
    public void checkUserDisabled() {
        AutologoutWarningDisplayer.userDisabled(controller, oauth2WebViewScreen);
    }

    /**
     * Throws away what the web view holds and starts again from the authorization page.
     */
    public void destroyWebViewAndRestartFromIntro() {
        // Hiding the progress and clearing the content come before initScreen(true), which opens a
        // new session with a new state.
        oauth2WebViewScreen.hideProgressDialog();
        oauth2WebViewScreen.clearWebViewContent();
        initScreen(true);
    }

    /**
     * Query parameters are dropped on both sides and the match is a prefix, so pages below the
     * terms url count too; an empty terms url never matches.
     */
    public boolean userIsIntoTermsAndConditionLandingPage(String url) {
        String tcUrl = customization.getTermsAndConditionsUrl();
        return url != null && StringUtil.isNotNullNorEmpty(tcUrl)
                && StringUtil.removeParameters(url).startsWith(StringUtil.removeParameters(tcUrl));
    }

    /**
     * The pages can hand the result back in their title, as url parameters.
     *
     * @return true if the title carried a code, tokens or an error
     */
    public boolean parseParameters(String title) {
        // A title without '=' cannot hold a parameter, so it is rejected without parsing.
        if (StringUtil.isNullOrEmpty(title) || title.indexOf('=') == -1) {
            return false;
        }
        // A title such as "code=abc&state=xyz" is given the form of a query,
        // "?code=abc&state=xyz", before parsing.
        String query = title.indexOf('?') == -1 ? "?" + title.trim() : title.trim();
        return handleParameters(StringUtil.getUrlQueryParameters(query));
    }

    /**
     * Only the redirect url is read: its query (or fragment) carries the code or the tokens.
     */
    public void parseUrl(String url) {
        // Every url except the redirect uri is ignored, and the result is not reported back to the
        // caller.
        if (url == null || !isRedirectUrl(url)) {
            return;
        }
        // With no '?' but a '#', the first '#' becomes '?', so "cb#access_token=t&expires_in=60"
        // is read as a query; a url holding both is parsed unchanged.
        String query = url.indexOf('?') == -1 && url.indexOf('#') != -1
                ? url.replaceFirst("#", "?") : url;
        handleParameters(StringUtil.getUrlQueryParameters(query));
    }

    /**
     * Reaching the logged out page means the session on the web pages is over: start again.
     */
    public void checkUrlRedirect(String url) {
        // Unlike the terms check, this is an exact match once parameters are dropped.
        String loggedOutUrl = customization.getOAuth2LoggedOutUrl();
        if (url != null && StringUtil.isNotNullNorEmpty(loggedOutUrl)
                && StringUtil.removeParameters(url).equals(StringUtil.removeParameters(loggedOutUrl))) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Logged out page reached, restarting the authorization");
            }
            destroyWebViewAndRestartFromIntro();
        }
    }

    private boolean isRedirectUrl(String url) {
        String redirect = customization.getOAuth2RedirectUri();
        return StringUtil.isNotNullNorEmpty(redirect)
                && StringUtil.removeParameters(url).equals(StringUtil.removeParameters(redirect));
    }

    private boolean handleParameters(Map<String, Vector<String>> params) {
        // After an attempt has started, a page that still carries a code or token is reported as
        // handled but starts nothing new.
        if (authorizationReceived) {
            return params.containsKey(PARAM_CODE) || params.containsKey(PARAM_ACCESS_TOKEN)
                    || params.containsKey(JSON_ACCESS_TOKEN);
        }
        // Checked first, so a page carrying both an error and a code only shows the retry dialog.
        if (params.containsKey(PARAM_ERROR)) {
            String error = first(params, PARAM_ERROR);
            Log.error(TAG_LOG, "Authorization refused: " + error);
            oauth2WebViewScreen.tryAgainDialog(localization.getLanguageWithErrorCode(null));
            return true;
        }
        if (params.containsKey(PARAM_ACCESS_TOKEN) || params.containsKey(JSON_ACCESS_TOKEN)) {
            authorizationReceived = true;
            try {
                JSONObject tokens = new JSONObject();
                // Each value is taken under the standard name first, then under the JSON name;
                // putOpt leaves out the values that are absent.
                tokens.put(JSON_ACCESS_TOKEN, firstOf(params, PARAM_ACCESS_TOKEN, JSON_ACCESS_TOKEN));
                tokens.putOpt(JSON_REFRESH_TOKEN, firstOf(params, PARAM_REFRESH_TOKEN, JSON_REFRESH_TOKEN));
                tokens.putOpt(JSON_EXPIRES_IN, firstOf(params, PARAM_EXPIRES_IN, JSON_EXPIRES_IN));
                tokens.putOpt(JSON_MSISDN, first(params, JSON_MSISDN));
                // Unlike the code path, saving and login run here on the caller's thread.
                saveAccessTokenAndLogin(tokens);
            } catch (JSONException e) {
                // loginFailed clears authorizationReceived, so a later page can start the
                // authorization again.
                loginFailed(e);
            }
            return true;
        }
        if (params.containsKey(PARAM_CODE)) {
            // The state must equal the one drawn by the last buildAuthorizationUrl; with no url
            // built yet, state is null and every code is rejected.
            String receivedState = first(params, PARAM_STATE);
            if (state == null || !state.equals(receivedState)) {
                Log.error(TAG_LOG, "Authorization state does not match the request, ignored");
                oauth2WebViewScreen.tryAgainDialog(localization.getLanguageWithErrorCode(null));
                return true;
            }
            // Set before the thread starts, so pages loaded while the exchange runs are not parsed
            // again.
            authorizationReceived = true;
            final String code = first(params, PARAM_CODE);
            oauth2WebViewScreen.setWebViewVisibility(false);
            oauth2WebViewScreen.showProgressDialog();
            // Any exception from the request, the nonce check, the save or the login ends in
            // loginFailed.
            new Thread(() -> {
                try {
                    JSONObject tokens = requestAccessToken(code);
                    saveAccessTokenAndLogin(tokens);
                } catch (Exception e) {
                    loginFailed(e);
                }
            }, "OAuth2TokenRequest").start();
            return true;
        }
        // No error, token or code: the caller is told the page carried nothing.
        return false;
    }

    /**
     * Exchanges the authorization code at the access token url. The client authenticates in the
     * body or with a Basic header, as the customization says.
     */
    protected JSONObject requestAccessToken(String code) throws Exception {
        // Form body of the authorization code grant; redirect_uri repeats the value sent in the
        // authorization request.
        FormBody.Builder body = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", customization.getOAuth2RedirectUri());
        Request.Builder request = new Request.Builder().url(customization.getOAuth2AccessTokenUri());
        String clientId = customization.getOAuth2ClientId();
        // A missing client secret is sent as an empty string.
        String clientSecret = customization.getOAuth2ClientSecret() != null ? customization.getOAuth2ClientSecret() : "";
        if (customization.isOauthWithAuthInBody()) {
            body.add("client_id", clientId);
            body.add("client_secret", clientSecret);
        } else {
            // Basic credentials are the Base64 of "clientId:clientSecret" in UTF-8; with id "app"
            // and no secret, "app:" is encoded.
            String basic = new String(Base64.encode((clientId + ":" + clientSecret).getBytes("UTF-8")));
            request.header("Authorization", "Basic " + basic);
        }
        request.post(body.build());

        OkHttpClient client = NotAuthenticatedHttpClientProvider
                .getInstance(new CookieManagerProvider(), configuration).getHttpClient();
        // A blocking call, which is why handleParameters runs this method on its own thread.
        Response response = client.newCall(request.build()).execute();
        try {
            String text = response.body() != null ? response.body().string() : "";
            // Any non-2xx status throws with the status code only; the body text read above is
            // dropped.
            if (!response.isSuccessful()) {
                throw new Exception("Access token request failed: HTTP " + response.code());
            }
            JSONObject json = new JSONObject(text);
            // The nonce is checked only when one was sent and the response carries an id token.
            if (nonce != null && json.has(PARAM_ID_TOKEN)) {
                checkNonce(json.getString(PARAM_ID_TOKEN));
            }
            // The response is copied under the stored key names; optString turns a missing access
            // or refresh token into an empty string and a missing expires_in into "0".
            JSONObject tokens = new JSONObject();
            tokens.put(JSON_ACCESS_TOKEN, json.optString(PARAM_ACCESS_TOKEN));
            tokens.put(JSON_REFRESH_TOKEN, json.optString(PARAM_REFRESH_TOKEN));
            tokens.put(JSON_EXPIRES_IN, json.optString(PARAM_EXPIRES_IN, "0"));
            return tokens;
        } finally {
            response.close();
        }
    }

    /**
     * The id token must carry the nonce sent with the authorization request.
     */
    private void checkNonce(String idToken) throws Exception {
        // An id token has the form header.payload.signature; the claims are in the second part, in
        // Base64url.
        String[] parts = StringUtil.split(idToken, ".");
        if (parts.length < 2) {
            throw new Exception("Malformed id token");
        }
        // Base64url becomes standard Base64 and is padded to a multiple of four: a 10-character
        // payload gets two '='.
        String payload = parts[1].replace('-', '+').replace('_', '/');
        while (payload.length() % 4 != 0) {
            payload += "=";
        }
        JSONObject claims = new JSONObject(new String(Base64.decode(payload.getBytes("UTF-8")), "UTF-8"));
        // optString returns an empty string for a missing nonce claim, which never equals a UUID,
        // so the check throws.
        if (!nonce.equals(claims.optString("nonce"))) {
            throw new Exception("Id token nonce does not match the request");
        }
    }

    private void saveAccessTokenAndLogin(JSONObject tokens) throws JSONException {
        // The tokens are stored in the configuration before login() is called.
        saveAccessToken(tokens);
        AuthenticationController authenticationController = createAuthenticationController();
        authenticationController.login();
    }

    /**
     * Saves the tokens (accesstoken, refreshtoken, expiresin, msisdn) as the OAuth2 credentials
     * the following requests send.
     */
    public void saveAccessToken(JSONObject tokens) throws JSONException {
        // The tokens are nested under "data" in the JSON set on the credentials.
        JSONObject json = new JSONObject();
        json.put("data", tokens);
        OAuth2Credentials credentials = new OAuth2Credentials(null, null,
                OAuth2Credentials.getDefaultClientType(), 0, null, 0);
        credentials.setJSON(json.toString());
        configuration.getCredentialsProvider().updatOAuth2Credentials(credentials);
        // The forced-logout flag is cleared together with the new credentials before the
        // configuration is saved.
        configuration.setOauth2ForcedToLogout(false);
        configuration.save();
    }

    /**
     * Can run on the token request thread; clearing the flag lets a later page start the
     * authorization again.
     */
    private void loginFailed(Exception e) {
        Log.error(TAG_LOG, "OAuth2 authorization failed", e);
        authorizationReceived = false;
        oauth2WebViewScreen.hideProgressDialog();
        oauth2WebViewScreen.tryAgainDialog(LocalizationUtils.getMessageFromException(e, localization));
    }

    /**
     * Null when neither name is present.
     */
    private static String firstOf(Map<String, Vector<String>> params, String name, String otherName) {
        String value = first(params, name);
        return value != null ? value : first(params, otherName);
    }

    /**
     * A repeated parameter yields its first value; a missing or empty one yields null.
     */
    private static String first(Map<String, Vector<String>> params, String name) {
        Vector<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.firstElement();
    }
}
