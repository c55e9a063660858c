/*
 * Attaches the stored OAuth2 tokens to outgoing requests and picks up rotated tokens from
 * responses. Tokens travel in an Authorization header made of "oauth " plus the Base64 of the
 * credentials' JSON. addAuthenticationHeader encodes them, and saveNewOAuthTokens and
 * logInfoForUnauthorizedError decode the same format back into the OAuth2Credentials from the
 * configuration's CredentialsProvider. Only saveNewOAuthTokens writes them back through
 * updatOAuth2Credentials; the 401 path only logs them.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.OAuth2Credentials;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;

import okhttp3.Request;
import okhttp3.Response;

public class OAuth2AuthenticatorInterceptor extends AuthenticatorInterceptor {

    private static final String TAG_LOG = OAuth2AuthenticatorInterceptor.class.getSimpleName();

    @Override
    protected Request removeAuthenticationHeader(Request request) {
        return request.newBuilder()
                .removeHeader("Authorization")
                .build();
    }

    @Override
    public Request addAuthenticationHeader(Request request) {
        CredentialsProvider cp = Controller.getInstance().getConfiguration().getCredentialsProvider();
        boolean authHeaderExists = isHeaderExists(request, "Authorization");

        // Adds the header only for OAuth2 credentials and only when the request has none yet, so
        // an existing Authorization value is never overwritten.
        if (cp != null && cp.isOAuth2Credentials() && !authHeaderExists) {
            try {
                OAuth2Credentials credentials = cp.getOAuth2Credentials();
                String oauth2Tokens = credentials.getJSON();
                Log.info(TAG_LOG, () -> "Going to add the following tokens to the request:");
                credentials.logTokens(TAG_LOG);

                // Encodes with the platform default charset; the decode paths use the same
                // default, so the round trip matches.
                String tokenBase64 = new String(Base64.encode(oauth2Tokens.getBytes()));

                request = request.newBuilder()
                        .header("Authorization", "oauth " + tokenBase64)
                        .build();
                Log.trace(TAG_LOG, () -> "Changed request: added auth header");
            } catch (JSONException e) {
                Log.error(TAG_LOG, () -> "Error reading the oAuth token from local storage", e);
            }
        }

        return request;
    }

    @Override
    protected void saveNewTokens(byte[] response, Response okHttpResponse) {
        // The base handling runs first, then the response's Authorization header is checked for
        // rotated OAuth tokens.
        super.saveNewTokens(response, okHttpResponse);
        saveNewOAuthTokens(okHttpResponse);
    }

    @Override
    protected void logInfoForUnauthorizedError(Request request) {
        try {
            CredentialsProvider cp = Controller.getInstance().getConfiguration().getCredentialsProvider();

            if (!isHeaderExists(request, "Authorization")) {
                return;
            }

            String authValue = request.header("Authorization");
            int idx = authValue.indexOf("oauth ");
            if ( idx < 0) {
                return;
            }
            // Skips the "oauth " prefix: for "oauth abc", idx is 0 and the substring starts at 0 +
            // 5 + 1 = 6, giving "abc".
            String token = authValue.substring(idx + "oauth".length() + 1);
            String decoded = new String(com.gallavio.util.Base64
                    .decode(token.getBytes()));

            // The decoded JSON is loaded into the credentials object only so it can be logged;
            // nothing here calls updatOAuth2Credentials. Any failure, such as a bad Base64 value,
            // is caught below and only logged.
            OAuth2Credentials credentials = cp.getOAuth2Credentials();
            credentials.setJSON(decoded);
            Log.info(TAG_LOG, () -> "NotAuthorized response with these tokens:");
            credentials.logTokens(TAG_LOG);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error logging the request failed die to 401 error");
        }
    }

    private void saveNewOAuthTokens(Response response) {
        CredentialsProvider cp = Controller.getInstance().getConfiguration().getCredentialsProvider();
        // Responses are ignored unless OAuth2 credentials are in use.
        if (cp == null || !cp.isOAuth2Credentials()) {
            return;
        }
        String authValue = response.header("Authorization");
        if (authValue == null) {
            Log.debug(TAG_LOG, () -> "Header authorization token is null");
            return;
        }
        int idx = authValue.indexOf("oauth ");
        if (idx < 0) {
            Log.debug(TAG_LOG, () -> "Header authorization token does not have a value");
            return;
        }

        String token = authValue.substring(idx + "oauth".length() + 1);
        try {
            String decoded = new String(Base64.decode(token.getBytes()));
            OAuth2Credentials credentials = cp.getOAuth2Credentials();

            credentials.setJSON(decoded);

            // Empty tokens are still saved; these checks only add log lines.
            if (Log.isLoggable(Log.INFO)) {
                if (credentials.getAccessToken() == null) {
                    Log.info(TAG_LOG, "null access token");
                } else if (credentials.getAccessToken().isEmpty()){
                    Log.info(TAG_LOG,
                            () -> "AccessToken was replaced by an empty string. This must be a mistake");
                }
                if (credentials.getRefreshToken() == null) {
                    Log.info(TAG_LOG, () -> "null refresh token");
                } else if (credentials.getRefreshToken().isEmpty()) {
                    Log.info(TAG_LOG,
                            () -> "RefreshToken was replaced by an empty string. This must be a mistake");
                }
            }
            // Persists whatever the header carried, replacing the stored tokens.
            cp.updatOAuth2Credentials(credentials);
            Log.info(TAG_LOG, () -> "Just saved these tokens:");
            credentials.logTokens(TAG_LOG);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Failed to refresh oauth2 tokens", e);
        }
    }
}
