package com.gallavio.client.auth.firebase;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import io.reactivex.Single;

/**
 * Wraps the Firebase SDK used for the Firebase authentication type (sign-in, tokens, sign-out).
 */
public interface FirebaseSDKWrapperI {

    void init(Application application);

    Intent createAuthIntent(Context context);

    int getSuccessResultCode();

    boolean isUserLoggedIn();

    /**
     * Emits the token of the signed-in user, or fails with {@link UserNotLoggedInException}.
     */
    Single<TokenInfo> getTokenForCurrentUser(boolean forceRefresh);

    void signOut();

    class TokenInfo {
        public final String idToken;
        public final String authorizationField;

        public TokenInfo(String idToken, String authorizationField) {
            this.idToken = idToken;
            this.authorizationField = authorizationField;
        }
    }
}
