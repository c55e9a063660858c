/*
 * Keeps the Firebase id token used as SAPI credentials. A refresh asks the Firebase SDK for a new
 * token and stores it, with its authorization header value, in the credentials provider, and
 * retrieveToken reads that value back. A reset stores the empty credentials instead.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.auth.firebase.FirebaseSDKWrapperI;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.FirebaseCredentials;
import com.gallavio.util.Log;

import okhttp3.Interceptor;

/**
 * TokenManager for Firebase sign-in: a fresh id token is asked to the Firebase SDK and stored in
 * the CredentialsProvider.
 */
public class FirebaseTokenManager implements TokenManager {

    private static final String TAG_LOG = FirebaseTokenManager.class.getSimpleName();

    private final CredentialsProvider credentialsProvider;
    private final FirebaseSDKWrapperI firebaseSDKWrapper;

    public FirebaseTokenManager(CredentialsProvider credentialsProvider, FirebaseSDKWrapperI firebaseSDKWrapper) {
        this.credentialsProvider = credentialsProvider;
        this.firebaseSDKWrapper = firebaseSDKWrapper;
    }

    @Override
    public void refreshAndSaveToken(Interceptor.Chain chain) throws RefreshTokenExpired {
        // With no signed-in Firebase user there is nothing to refresh, so the caller is told the
        // user must sign in again.
        if (!firebaseSDKWrapper.isUserLoggedIn()) {
            throw new RefreshTokenExpired();
        }
        try {
            // blockingGet holds the calling thread until the SDK answers; the chain argument is
            // not used.
            FirebaseSDKWrapperI.TokenInfo tokenInfo = firebaseSDKWrapper.getTokenForCurrentUser(true).blockingGet();
            credentialsProvider.updateFirebaseCredentials(
                    FirebaseCredentials.from(tokenInfo.idToken, tokenInfo.authorizationField));
        } catch (Exception e) {
            // Any failure, from the SDK or from storing the credentials, is reported as an expired
            // refresh token and keeps the cause.
            Log.error(TAG_LOG, () -> "Cannot refresh the Firebase token", e);
            throw new RefreshTokenExpired("Cannot refresh the Firebase token", e);
        }
    }

    @Override
    public String retrieveToken() {
        return credentialsProvider.getFirebaseCredentials().getAuthHeader();
    }

    @Override
    public void resetCurrentCredentials() {
        credentialsProvider.updateFirebaseCredentials(FirebaseCredentials.NO_CREDS);
    }
}
