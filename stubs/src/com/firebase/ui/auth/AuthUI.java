package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

/**
 * Stand-in for FirebaseUI Auth (no sign-in service here): the sign-in intent opens
 * {@link SignInUnavailableActivity}, which ends at once with RESULT_CANCELED.
 */
public final class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A way to sign in offered on the sign-in screen. */
    public static final class IdpConfig {

        private IdpConfig() {
        }

        public static final class PhoneBuilder {

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public final class SignInIntentBuilder {

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            // there is no sign-in screen to offer them on
            return this;
        }

        public Intent build() {
            return new Intent(SignInUnavailableActivity.ACTION_SIGN_IN);
        }
    }
}
