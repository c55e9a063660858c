/*
 * Runs a phone-number login through the Account Kit activity and passes the result to an
 * AccountKitLoginController. A button starts the kit activity, configured for phone login with a
 * code response and limited to the countries in a resource array. onActivityResult then sends the
 * result to an error message, a cancellation message, or code validation by the controller. The
 * controller is created in onAttach with the host activity as its Screen and this fragment as its
 * success listener. When onLoginSuccessful is called, it opens the next startup screen and
 * finishes the host, so the host activity must implement Screen.
 */
package com.gallavio.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.controller.AccountKitLoginController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginSuccessfulListener;
import com.gallavio.client.ui.Screen;
import com.gallavio.ui.CompositionRoot;
import com.jazz.androidsync.R;

import java.util.ArrayList;
import java.util.List;

public class AccountkitLoginFragment extends BasicFragment implements LoginSuccessfulListener {

    private static final String TAG_LOG = "AccountkitLoginFragment";

    private AccountKitLoginController akLoginController;
    /**
     * Request code attached to the kit activity launch; onActivityResult ignores results that
     * carry any other code.
     */
    private static final int ACCOUNTKIT_REQUEST_CODE = 1254;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fra_aklogin, container, false);
        Button btnAccountkit = (Button) v.findViewById(R.id.btnAccountkit);
        btnAccountkit.setOnClickListener(view -> {
            showAccountKitActivity();
        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to implement Screen; this fragment is passed as the
        // LoginSuccessfulListener.
        akLoginController = new AccountKitLoginController((Screen) activity, this);
    }

    public void showAccountKitActivity() {
        Context context = getContainerActivity();
        Intent intent = new Intent(context, AccountKitActivity.class);
        // Phone login with a CODE response makes the kit return an authorization code, which is
        // later handed to the controller for validation.
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
            new AccountKitConfiguration.AccountKitConfigurationBuilder(
                LoginType.PHONE,
                AccountKitActivity.ResponseType.CODE);

        List<String> allowedCountries = getAllowedCountries();

        // An empty resource array leaves the SMS whitelist unset.
        if (!allowedCountries.isEmpty()) {
            configurationBuilder.setSMSWhitelist(allowedCountries.toArray(new String[0]));
        }

        configurationBuilder.setReceiveSMS(false);

        intent.putExtra(
            AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
            configurationBuilder.build());

        startActivityForResult(intent, ACCOUNTKIT_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACCOUNTKIT_REQUEST_CODE) {
            final AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");

            // Error is checked before cancellation, so a result that carries both is reported as
            // an error.
            if (loginResult.getError() != null) {
                onLoginError(loginResult.getError().getErrorType().getMessage());
            } else if (loginResult.wasCancelled()) {
                onLoginCanceled();
            } else {
                // Success path: the controller validates the code, and this fragment was
                // registered with it as the LoginSuccessfulListener in onAttach.
                akLoginController.validateCodeAndLogin(loginResult.getAuthorizationCode());
            }
        }
    }

    private void onLoginError(String message) {
        Controller.getInstance().getDisplayManager().showMessage(message);
    }

    private void onLoginCanceled() {
        String language = Controller.getInstance().getLocalization().getLanguage("social_credential_login_cancelled");
        Controller.getInstance().getDisplayManager().showMessage(language);
    }

    @NonNull
    protected List<String> getAllowedCountries() {
        // Each entry is read as a string in array order; the TypedArray is recycled after the loop
        // and must not be touched afterwards.
        TypedArray countryArray = getResources().obtainTypedArray(R.array.accountkit_allowed_countries);

        List<String> allowedCountries = new ArrayList<>();

        for(int i = 0; i < countryArray.length(); ++i) {
            allowedCountries.add(countryArray.getString(i));
        }
        countryArray.recycle();

        return allowedCountries;
    }

    @Override
    public void onLoginSuccessful() {
        // Asks the startup flow for the screen that follows the host's screen id and starts it,
        // then finishes the host so back does not return to this login.
        Intent i = CompositionRoot.getStartupFlowIntentSupplier(true).getIntentForNextScreen(((Screen) getActivity()).getScreenId(), getContext());
        CompositionRoot.getNavigationManager().startActivity(this.getContext(), i);
        getActivity().finish();
    }
}
