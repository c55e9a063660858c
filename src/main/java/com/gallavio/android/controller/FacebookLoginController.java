/*
 * Drives the server side of a Facebook login: validate sends the Facebook code to the SAPI
 * validate endpoint and handleResponse acts on the reply. When the server answers that an
 * AccountKit credential is missing, the session id from the error is kept in lastSession and the
 * AccountKit screen is opened through the trigger. A later validate call with the AccountKit token
 * sends that token together with lastSession. Any other error shows a localized alert, and a
 * successful reply stores the access token and starts login through the authentication controller.
 */
package com.gallavio.android.controller;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginSuccessfulListener;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.AKTrigger;
import com.gallavio.client.ui.Screen;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapi.client.SapiClient;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.credential.AccountKitValidateRequest;
import com.gallavio.sapi.models.credential.ExtendedInfo;
import com.gallavio.sapi.models.credential.ValidateTokens;
import com.gallavio.ui.CompositionRoot;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class FacebookLoginController extends SocialLoginController {

    private final LoginSuccessfulListener loginSuccessfulListener;
    private String TAG_LOG = com.gallavio.android.controller.FacebookLoginController.class.getSimpleName();
    private final AKTrigger trigger;
    private String lastSession;

    public FacebookLoginController(Screen screen, AKTrigger facebookAKTrigger, LoginSuccessfulListener loginListener) {
        super(screen);
        trigger = facebookAKTrigger;
        loginSuccessfulListener = loginListener;
    }

    public void validate(String code, String token) {
        // The SAPI base address is derived from the configured sync URL, with "/sapi/" appended.
        String extractedApiAddress = StringUtil.extractAddressFromUrl(Controller.getInstance().getConfiguration().getSyncUrl());
        SapiClient client = new SapiClient(extractedApiAddress + "/sapi/");

        ExtendedInfo info = null;
        // Extended info is sent only when an AccountKit token is given; otherwise info stays null
        // and the request carries just the Facebook code, the device id and the literal "android".
        if (StringUtil.isNotNullNorEmpty(token)) {
            AccountKitValidateRequest akRequest = new AccountKitValidateRequest();
            akRequest.setCode(token);

            info = new ExtendedInfo();
            info.setAccountkit(akRequest);
            info.setSessionid(lastSession);
        }

        client.validateFacebook(code, Controller.getInstance().getConfiguration().getDeviceId(),
                "android", info)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> showLoggingIn(true))
                .doFinally(() -> showLoggingIn(false))
                .subscribe(
                        validateTokensBaseApiWrapper -> handleResponse(validateTokensBaseApiWrapper),
                        throwable -> onFlowError(throwable)
                );
    }

    protected void handleResponse(BaseApiWrapper<ValidateTokens> apiResponse) {
        //we got a response from Sapi. We either got an access token, or there is a missing credential from our side (AccountKit)
        // we check it here.
        if (isMissingAccountkit(apiResponse)) {
            lastSession = apiResponse.getError().getData();
            startAccountkit();
        } else if (apiResponse.getError() != null) {
            Localization localization = Controller.getInstance().getLocalization();

            String message = localization.getLanguage("social_credential_flow_error_message");
            String title = localization.getLanguage("social_credential_flow_error_title");
            String buttonCaption = localization.getLanguage("social_credential_flow_error_ok_button");
            PlatformFactory.getDialogManager().showAlertDialog(screen,
                    title, message, buttonCaption);

            Log.error(TAG_LOG, "error during social_credential validation " + apiResponse.getError().getCode());
        } else {
            // The typed ValidateTokens payload is serialized with Gson and reparsed as a
            // JSONObject because saveAccessToken takes the JSON form; the access token is stored
            // before the authentication controller's login starts.
            try {
                Gson gson = new Gson();
                String json = gson.toJson(apiResponse.getData());

                JSONObject validateTokensGenerations = new JSONObject(json);

                OAuth2ScreenController OAuth2ScreenController = new OAuth2ScreenController(null, Controller.getInstance());
                OAuth2ScreenController.saveAccessToken(validateTokensGenerations);

                AuthenticationController authenticationController = CompositionRoot.getAuthenticationController(screen, loginSuccessfulListener);
                authenticationController.login();
            } catch (JSONException e) {
                // On a JSON failure the error alert is shown and no login starts.
                e.printStackTrace();
                onFlowError(e);
            }
        }


    }

    private void startAccountkit() {
        trigger.showAccountKitActivity();
    }

    /**
     * Matches only error code "CRD-1002" with a parameter entry whose "param" is "accountkit"; a
     * null error or any other error is not this case and falls through to the alert or success
     * branch in handleResponse.
     */
    private boolean isMissingAccountkit(BaseApiWrapper<ValidateTokens> apiWrapper) {
        if (apiWrapper.getError() == null) {
            return false;
        }
        if (!apiWrapper.getError().getCode().equals("CRD-1002")) {
            return false;
        }
        for (Map<String, Object> map : apiWrapper.getError().getParameters()) {
            if (map.get("param").toString().equals("accountkit")) {
                return true;
            }
        }
        return false;
    }
}
