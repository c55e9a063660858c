package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

/**
 * Part of the FirebaseUI Auth stand-in: stands where the sign-in screen would be. There is no
 * sign-in service, so it ends at once with RESULT_CANCELED. The manifest declares it with an
 * intent-filter for {@link #ACTION_SIGN_IN} (category DEFAULT).
 */
public class SignInUnavailableActivity extends Activity {

    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
