/*
 * Refreshes, reads and clears OAuth2 tokens. It pairs an OAuth2Authenticator, which fetches new
 * credentials, with a CredentialsProvider that holds them, and each read and write here goes
 * through that provider.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.OAuth2Credentials;
import com.gallavio.util.Log;

import okhttp3.Interceptor;

public class OAuth2TokenManager
        implements TokenManager {

    private static final String TAG_LOG = OAuth2TokenManager.class.getSimpleName();

    private final CredentialsProvider credentialsProvider;

    private final OAuth2Authenticator oAuth2Authenticator;

    public OAuth2TokenManager(CredentialsProvider credentialsProvider,
                              OAuth2Authenticator oAuth2Authenticator) {
        this.credentialsProvider = credentialsProvider;
        this.oAuth2Authenticator = oAuth2Authenticator;
    }

    @Override
    public void refreshAndSaveToken(Interceptor.Chain chain) throws RefreshTokenExpired {
        Log.trace(TAG_LOG, () -> "Actually refreshing tokens...");
        try {
            OAuth2Credentials credentials = oAuth2Authenticator.refreshToken();
            if (credentials == null) {
                throw new IllegalStateException("token is null");
            }
            credentialsProvider.updatOAuth2Credentials(credentials);
        } catch (IllegalStateException e) {
            throw e;
        } catch (RefreshTokenExpired rt) {
            Log.error(TAG_LOG, () -> "Refresh token is expired: cannot refresh the access token",
                    rt);
            throw rt;
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error while refreshing token", e);
            throw new RuntimeException(e);
        }
    }

    private static String newTokenLogMessage(OAuth2Credentials credentials) {
        return "New token refreshed: " +
                "access token:" + credentials.getAccessToken() +
                ", refresh token: " + credentials.getRefreshToken();
    }

    @Override
    public String retrieveToken() {
        try {
            return getCredentials().getCompleteAuthorizationToken();
        } catch (JSONException e) {
            Log.error(TAG_LOG, () -> "Error retrieving the token", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void resetCurrentCredentials() {
        // Blanks both tokens instead of dropping the credentials object, then saves, so later
        // reads get empty strings instead of the old tokens.
        OAuth2Credentials credentials = getCredentials();
        credentials.setRefreshToken("");
        credentials.setAccessToken("");
        credentialsProvider.updatOAuth2Credentials(credentials);
    }

    private OAuth2Credentials getCredentials() {
        return credentialsProvider.getOAuth2Credentials();
    }
}
