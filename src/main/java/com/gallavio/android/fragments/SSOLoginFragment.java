/*
 * Lets the user sign in through single sign-on. The button starts the login activity that
 * SSOManager returns, using request code 135. A RESULT_OK response brings back JSON credentials,
 * which are stored in the configured OAuth2 credentials provider; an authentication-controller
 * login then runs with this fragment as its listener. When the login succeeds, the next startup
 * screen is opened and this activity finishes. Any failure is logged and shown as a localized
 * alert; a result other than RESULT_OK does nothing.
 */
package com.gallavio.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginSuccessfulListener;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.sso.SSOManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.OAuth2Credentials;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

public class SSOLoginFragment extends BasicFragment implements LoginSuccessfulListener {
    private final static String TAG_LOG = SSOLoginFragment.class.getSimpleName();

    private Localization localization;
    private SSOManager ssoManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fra_ssologin, container, false);
        // Stored here because handleLoginError reads it, so errors can only be shown after the
        // view has been created.
        localization = Controller.getInstance().getLocalization();

        Button btnSSOLogin = (Button) rootView.findViewById(R.id.btnSSOLogin);
        btnSSOLogin.setOnClickListener(v -> startSSOFlow());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void startSSOFlow() {
        try {
            // The request code here must match the one checked in onActivityResult.
            startActivityForResult(getSSOManager().getIntentForLogin(getContainerActivity()), 135);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error starting the SSO flow", e);
            handleLoginError();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored without a message.
        if (requestCode == 135 && resultCode == Activity.RESULT_OK) {
            handleLoginSuccess(data);
        }
    }

    private void handleLoginSuccess(Intent receivedIntent) {
        try {
            String jsonCredentials = getSSOManager().getJsonCredentials(receivedIntent);
            CredentialsProvider credentialsProvider = Controller.getInstance().getConfiguration().getCredentialsProvider();
            if (credentialsProvider.isOAuth2Credentials()) {
                OAuth2Credentials oAuth2Credentials = credentialsProvider.getOAuth2Credentials();
                oAuth2Credentials.setJSON(jsonCredentials);
                // The credentials must be saved before login runs, because the authentication
                // controller works from the provider's stored credentials.
                credentialsProvider.updatOAuth2Credentials(oAuth2Credentials);

                CompositionRoot.getAuthenticationController((Screen) getContainerUiScreen(), this).login();
            } else {
                // Throwing here sends a provider without OAuth2 support to the same log-and-alert
                // path as any other failure.
                throw new Exception("SSO is supported only with oAuth2 credentials provider");
            }
        } catch (Exception e) {
            Log.error(TAG_LOG,  () -> "Error handling login success", e);
            handleLoginError();
        }
    }

    private void handleLoginError() {
        String translatedMessage = localization.getLanguage("credential_sso_login_error_message");
        String translatedTitle = localization.getLanguage("credential_sso_login_error_title");
        String translatedButton = localization.getLanguage("credential_sso_login_error_title_button");
        PlatformFactory.getDialogManager().showAlertDialog((Screen) getContainerUiScreen(), translatedTitle, translatedMessage, translatedButton);
    }

    private SSOManager getSSOManager() {
        // Created on first use and then reused for both the login intent and reading the
        // credentials.
        if (ssoManager == null) {
            ssoManager = SSOManager.getNewInstance();
        }
        return ssoManager;
    }

    @Override
    public void onLoginSuccessful() {
        Screen screen = (Screen) getContainerUiScreen();
        Intent intent = CompositionRoot.getStartupFlowIntentSupplier(true)
                .getIntentForNextScreen(screen.getScreenId(), getContext());
        CompositionRoot.getNavigationManager().startActivity(getContext(), intent);
        // Finishes the login activity so that going back does not return to this screen.
        getActivity().finish();
    }
}
