/*
 * Login screen that signs in through a Facebook login button and, on demand, through an Account
 * Kit phone-number flow, handing both results to FacebookLoginController. A successful Facebook
 * login stores its access token and sends it for validation. If the controller then calls
 * showAccountKitActivity, the returned authorization code is validated together with that stored
 * token. Errors and cancellations show messages, the Facebook session is logged out on every
 * pause, and onLoginSuccessful opens the next startup screen.
 */
package com.gallavio.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.controller.FacebookLoginController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginSuccessfulListener;
import com.gallavio.client.ui.AKTrigger;
import com.gallavio.client.ui.Screen;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.util.ArrayList;
import java.util.List;

public class FacebookLoginFragment extends BasicFragment implements LoginSuccessfulListener, AKTrigger {
    private static final String TAG_LOG = FacebookLoginFragment.class.getSimpleName();
    /**
     * Created in onCreateView and registered with the login button; onActivityResult forwards
     * every result to it.
     */
    private CallbackManager callbackManager;
    /**
     * Set by a successful Facebook login and reused when Account Kit returns; it is null if an
     * Account Kit result arrives before any such login.
     */
    private String lastAccessToken;
    /**
     * Created in onAttach, so it exists before the login button or Account Kit can deliver
     * results.
     */
    private FacebookLoginController facebookLoginController;
    private static final int FB_ACCOUNTKIT_REQUEST_CODE = 7554;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded first, so the login button's own result reaches
        // theFacebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FB_ACCOUNTKIT_REQUEST_CODE) {
            final AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            // Error is checked before cancellation, and only a result with neither is validated,
            // with the stored token plus the authorization code.
            if (loginResult.getError() != null) {
                onLoginError(loginResult.getError().getErrorType().getMessage());
            } else if (loginResult.wasCancelled()) {
                onLoginCanceled();
            } else {
                facebookLoginController.validate(lastAccessToken, loginResult.getAuthorizationCode());
            }
        }
    }

    private void onLoginError(String errorMessage) {
        Controller.getInstance().getDisplayManager().showMessage(errorMessage);
    }

    private void onLoginCanceled() {
        final String message = Controller.getInstance().getLocalization().getLanguage("social_credential_login_cancelled");
        Controller.getInstance().getDisplayManager().showMessage(message);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Logging out on each pause means a return to this screen needs a fresh Facebook login.
        closeFacebookSession();
    }

    private void closeFacebookSession() {
        LoginManager.getInstance().logOut();
    }

    private FacebookCallback<LoginResult> theFacebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.debug(TAG_LOG, () -> "Login succeeded");
            final String accessToken = loginResult.getAccessToken().getToken();
            lastAccessToken = accessToken;
            // A null second argument means there is no Account Kit code yet; the controller may
            // answer by calling showAccountKitActivity.
            facebookLoginController.validate(accessToken, null);
        }

        @Override
        public void onCancel() {
            // Unlike an Account Kit cancellation, this one is only logged and shows no message.
            Log.debug(TAG_LOG, () -> "User canceled the login");
        }

        @Override
        public void onError(FacebookException e) {
            Log.error(TAG_LOG, () -> "Error during login");
            // Falls back to toString when the exception has no message, so some text is always
            // shown.
            onLoginError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fra_fblogin, viewGroup, false);
        callbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = view.findViewById(R.id.facebook_login_button);
        // Binding the button to this fragment delivers its activity result to this fragment's
        // onActivityResult.
        loginButton.setFragment(this);
        loginButton.registerCallback(callbackManager, theFacebookCallback);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement Screen; this fragment serves as both the login-success
        // listener and the Account Kit trigger.
        facebookLoginController = new FacebookLoginController((Screen)activity, this, this);
    }

    @Override
    public void showAccountKitActivity() {
        Intent intent = new Intent(getActivity(), AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.CODE);
        List<String> allowedCountries = getAllowedCountries();
        // The SMS whitelist is set only when the resource array is non-empty; with an empty array
        // the builder keeps its default.
        if (!allowedCountries.isEmpty()) {
            configurationBuilder.setSMSWhitelist(allowedCountries.toArray(new String[allowedCountries.size()]));
        }
        configurationBuilder.setReceiveSMS(false);
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, FB_ACCOUNTKIT_REQUEST_CODE);
    }

    @NonNull
    protected List<String> getAllowedCountries() {
        final TypedArray countryCodesArray = getResources().obtainTypedArray(R.array.accountkit_allowed_countries);
        final List<String> allowedCountries = new ArrayList<>();
        for (int i = 0; i < countryCodesArray.length(); i++) {
            allowedCountries.add(countryCodesArray.getString(i));
        }
        // The TypedArray is recycled after all strings have been copied into the list.
        countryCodesArray.recycle();
        return allowedCountries;
    }

    @Override
    public void onLoginSuccessful() {
        Screen activity = (Screen)getActivity();
        // Asks the startup flow for the intent of the screen that follows the current screen id.
        Intent intent = CompositionRoot.getStartupFlowIntentSupplier(true)
                .getIntentForNextScreen(activity.getScreenId(), getContext());
        CompositionRoot.getNavigationManager().startActivity(getContext(), intent);
    }
}
