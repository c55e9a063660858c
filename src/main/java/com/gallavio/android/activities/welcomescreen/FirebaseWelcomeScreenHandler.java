/*
 * Signs in through a Firebase wrapper, then logs in to the app with the token it returns. A click
 * fetches the token at once when a user is already signed in; otherwise it starts the wrapper's
 * sign-in activity and waits, and a success result leads to the same fetch. The token is stored as
 * credentials, the authentication controller logs in with this object as listener, and on success
 * the next startup screen starts and this activity finishes.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.client.auth.firebase.FirebaseSDKWrapperFactory;
import com.gallavio.client.auth.firebase.FirebaseSDKWrapperI;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginSuccessfulListener;
import com.gallavio.sync.FirebaseCredentials;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.jazz.androidsync.R;

public class FirebaseWelcomeScreenHandler extends WelcomeScreenHandler implements LoginSuccessfulListener {

    private static final String TAG_LOG = FirebaseWelcomeScreenHandler.class.getSimpleName();

    private final FirebaseSDKWrapperI firebase;
    /**
     * Request code that ties the sign-in activity's result back to handleActivityResult; results
     * with other codes are ignored.
     */
    private final int AUTH_REQUEST_CODE = 21476;

    public FirebaseWelcomeScreenHandler(Activity activity) {
        super(R.layout.lay_firebase_welcome_overlay, activity);
        this.firebase = FirebaseSDKWrapperFactory.create(new AndroidCustomization(activity.getApplicationContext()));
    }

    @Override
    public void handleView(View view) {
        Button loginButton = (Button) view.findViewById(R.id.welcomescreen_firebase_login_button);
        loginButton.setOnClickListener(this::handleLogin);
    }

    private void handleLogin(View view) {
        // 1. check if the user is already logged in
        if (firebase.isUserLoggedIn()) {
            Log.info(TAG_LOG, () -> "User is already logged in");
            retrieveIdTokenAndLogin();
        } else {
            Log.info(TAG_LOG, () -> "User not logged in");

            // 2. if not let's perform login
            Intent loginIntent = firebase.createAuthIntent(getActivity());
            getActivity().startActivityForResult(loginIntent, AUTH_REQUEST_CODE);
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AUTH_REQUEST_CODE) {
            // Any other result code does nothing and leaves the welcome screen up.
            if (resultCode == firebase.getSuccessResultCode()) {
                retrieveIdTokenAndLogin();
            }
        }
    }

    private void retrieveIdTokenAndLogin() {
        // The token arrives asynchronously; an error is only logged through RXUtils.LOG_ERROR, and
        // no login follows.
        firebase.getTokenForCurrentUser(false)
        .subscribe(
            this::handleTokenInfo
            , RXUtils.LOG_ERROR
        );
    }

    private void handleTokenInfo(FirebaseSDKWrapperI.TokenInfo tokenInfo) {
        Log.info(TAG_LOG, () -> "Received new token info, going on with login");
        FirebaseCredentials firebaseCredentials = FirebaseCredentials.from(tokenInfo.idToken, tokenInfo.authorizationField);
        Controller controller = Controller.getInstance();
        // The credentials are stored in the configuration's provider first, and only then does
        // login start.
        controller.getConfiguration().getCredentialsProvider().updateFirebaseCredentials(firebaseCredentials);
        CompositionRoot.getAuthenticationController(getScreen(), this).login();
    }

    @Override
    public void onLoginSuccessful() {
        // Asks the startup flow for the screen after this one; finishing afterwards removes this
        // activity from the back stack.
        final Intent intentForNextScreen = CompositionRoot.getStartupFlowIntentSupplier(true)
                .getIntentForNextScreen(getScreen().getScreenId(), getActivity());
        CompositionRoot.getNavigationManager().startActivity(getActivity(), intentForNextScreen);
        getActivity().finish();
    }
}
