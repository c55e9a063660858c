/*
 * Wraps Firebase Auth and FirebaseUI sign-in behind FirebaseSDKWrapperI. It builds a sign-in
 * intent that offers only phone sign-in and reports the result code that callers should treat as
 * success. It also exposes login state, ID tokens and sign-out through the shared FirebaseAuth
 * instance. The wrapper holds no state of its own: each query reads the current user fresh from
 * FirebaseAuth. Tokens arrive through an RxJava Single that completes later, once Firebase's token
 * task finishes.
 */
package com.gallavio.client.auth.firebase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import io.reactivex.Single;

import java.util.Arrays;
import java.util.List;

public class FirebaseSDKWrapperDefault implements FirebaseSDKWrapperI {

    @Override
    public void init(Application application) {
    	// no action
    }

    @Override
    public Intent createAuthIntent(Context context) {
        // Phone sign-in is the only provider in this list, so the sign-in screen offers no other
        // method.
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.PhoneBuilder().build()
        );

        return AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .build();
    }

    @Override
    public int getSuccessResultCode() {
        return Activity.RESULT_OK;
    }

    @Override
    public boolean isUserLoggedIn() {
        return getCurrentUser() != null;
    }

    @Override
    public Single<TokenInfo> getTokenForCurrentUser(boolean forceRefresh) {

        // Single.create runs this body on each subscription. The emitter is called from the task's
        // completion listener, not from this body.
        return Single.create(emitter -> {

            FirebaseUser firebaseUser = getCurrentUser();

            if (firebaseUser == null) {
                // With no signed-in user the Single fails at once, and Firebase is not contacted.
                emitter.onError(new UserNotLoggedInException());

            } else {

                // When forceRefresh is true, Firebase fetches a new ID token instead of returning
                // its cached one.
                firebaseUser.getIdToken(forceRefresh).addOnCompleteListener(
                        taskFirebaseUser -> {
                            if (taskFirebaseUser.isSuccessful()) {

                                GetTokenResult result = taskFirebaseUser.getResult();
                                // Only the token string is filled in. The second TokenInfo field
                                // is passed as null.
                                emitter.onSuccess(
                                        new TokenInfo(result.getToken(), null));

                            } else {
                                emitter.onError(taskFirebaseUser.getException());
                            }
                        }
                );
            }
        });
    }

    private FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    @Override
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }
}
