/*
 * Exchanges an AccountKit auth code for tokens through the server API, stores those tokens, and
 * then starts the regular login through an AuthenticationController. The request runs off the main
 * thread, and results come back on the main thread. A logging-in indicator is shown while the
 * request is active. A failed request, an error in the response, or a token parsing failure each
 * ends in the same localized alert dialog.
 */
package com.gallavio.android.controller;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginSuccessfulListener;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapi.client.SapiClient;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.credential.ValidateTokens;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Implements the login for the Social Login credential flow that is based on AccountKit validation.
 */
public class AccountKitLoginController extends SocialLoginController {

    private static final String TAG_LOG = AccountKitLoginController.class.getSimpleName();

    /**
     * Passed to the AuthenticationController that performs the login once the tokens are saved.
     */
    private final LoginSuccessfulListener loginSuccessfulListener;

    public AccountKitLoginController(Screen screen, LoginSuccessfulListener loginSuccessfulListener) {
        super(screen);
        this.loginSuccessfulListener = loginSuccessfulListener;
    }

    public void validateCodeAndLogin(String authCode) {
        // Only the address part of the sync URL is kept, and "/sapi/" is appended to it as the API
        // base.
        String syncUrl = StringUtil.extractAddressFromUrl(Controller.getInstance().getConfiguration().getSyncUrl());
        SapiClient sapiClient = new SapiClient(syncUrl + "/sapi/");

        // The call runs on the IO scheduler and delivers its result on the main thread.
        // doOnSubscribe shows the progress state and doFinally clears it after either success or
        // error.
        sapiClient
                .validateAccountKit(authCode, Controller.getInstance().getConfiguration().getDeviceId(), "android")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoggingIn(true))
                .doFinally(() -> showLoggingIn(false))
                .subscribe(wrapper -> handleResponse(wrapper), error -> onAccountkitFlowError(error));
    }

    /**
     * Handles both stream errors and JSON failures from handleResponse; it logs the throwable
     * after showing the alert.
     */
    private void onAccountkitFlowError(Throwable t) {
        Localization localization = Controller.getInstance().getLocalization();
        String message = localization.getLanguage("social_credential_flow_error_message");
        String title = localization.getLanguage("social_credential_flow_error_title");
        String okBtn = localization.getLanguage("social_credential_flow_error_ok_button");
        PlatformFactory.getDialogManager().showAlertDialog(screen, title, message, okBtn);
        Log.error(TAG_LOG, "error in social_credential flow ", t);
    }

    private void handleResponse(BaseApiWrapper<ValidateTokens> response) {
        // An error in the API response shows the same alert but logs only the error code; no
        // tokens are saved and no login starts.
        if (response.getError() != null) {
            Localization localization = Controller.getInstance().getLocalization();
            String message = localization.getLanguage("social_credential_flow_error_message");
            String title = localization.getLanguage("social_credential_flow_error_title");
            String okBtn = localization.getLanguage("social_credential_flow_error_ok_button");
            PlatformFactory.getDialogManager().showAlertDialog(screen, title, message, okBtn);
            Log.error(TAG_LOG, "error during social_credential validation " + response.getError().getCode());
        } else {
            try {
                // The response data is serialized with Gson and parsed again as a JSONObject
                // because saveAccessToken takes that type.
                String tokensString = new Gson().toJson(response.getData());
                JSONObject jsonToken = new JSONObject(tokensString);
                // Tokens are saved before login is called so the login can use them; this
                // controller is built with a null screen.
                OAuth2ScreenController controller = new OAuth2ScreenController(null, Controller.getInstance());
                controller.saveAccessToken(jsonToken);
                AuthenticationController controller2 = CompositionRoot
                        .getAuthenticationController(screen, loginSuccessfulListener);
                controller2.login();
            } catch (JSONException e) {
                e.printStackTrace();
                onAccountkitFlowError(e);
            }
        }
    }
}
