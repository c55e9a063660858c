package com.gallavio.client.controller;

import com.gallavio.client.ui.SignupScreen;
import com.gallavio.domain.signup.CaptchaManager;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Native signup: the user picks a user name and password (reading back the server's captcha),
 * the account is created with mobile?action=signup and the normal login follows with the new
 * credentials. The platform may ask for the SMS permission before the account is created, so
 * the activation SMS can be read.
 */
public abstract class SignupScreenController extends AccountScreenController {

    private static final String TAG_LOG = "SignupScreenController";

    private final CaptchaManager captchaManager;

    public SignupScreenController(Controller controller, SignupScreen screen, NetworkStatus networkStatus,
                                  CaptchaManager captchaManager) {
        super(controller, screen, networkStatus);
        this.captchaManager = captchaManager;
    }

    protected Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SIGNUP_SCREEN_ID;
    }

    public SignupScreen getSignupScreen() {
        return (SignupScreen) screen;
    }

    /**
     * Fills the fields and loads a captcha.
     */
    @Override
    public void initScreen() {
        super.initScreen();
        refreshCaptcha();
    }

    public void refreshCaptcha() {
        if (captchaManager == null) {
            return;
        }
        captchaManager.getNewCaptchaUrl().subscribe(
                url -> displayManager.postOnMainLooper(() -> getSignupScreen().setCaptchaUrl(url)),
                error -> Log.error(TAG_LOG, "Cannot load the captcha", error));
    }

    /**
     * Called when the user confirms the form.
     */
    public void signup() {
        if (StringUtil.isNullOrEmpty(screen.getUsername()) || StringUtil.isNullOrEmpty(screen.getPassword())
                || StringUtil.isNullOrEmpty(screen.getServerUrl())) {
            showMessage(getLocalization().getLanguage("login_failed_empty_params"));
            return;
        }
        if (!networkStatus.isConnected()) {
            showMessage(getLocalization().getLanguage("login_signin_network_error"));
            return;
        }
        ensureSmsPermission();
    }

    /**
     * Asks the platform for the SMS permission; smsPermissionRequestResult is called when it is
     * answered.
     */
    protected abstract void ensureSmsPermission();

    /**
     * Creates the account, whatever the answer to the SMS permission.
     */
    public void smsPermissionRequestResult() {
        final String url = screen.getServerUrl().trim();
        final String username = screen.getUsername().trim();
        final String password = screen.getPassword().trim();
        final String captchaText = getSignupScreen().getCaptchaText();
        showProgressDialog(getLocalization().getLanguage("message_please_wait"));
        new Thread(() -> {
            String errorCode;
            try {
                errorCode = createAccount(url, username, password, captchaText);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Signup failed", e);
                errorCode = "";
            }
            hideProgressDialog();
            signupCompleted(url, username, password, errorCode);
        }, "Signup").start();
    }

    /**
     * On success the new account logs in as from the login screen; on failure the server's
     * error is shown and a new captcha is loaded.
     *
     * @param errorCode null on success, the server error code (empty if unknown) otherwise
     */
    protected void signupCompleted(String url, String username, String password, String errorCode) {
        if (errorCode == null) {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Signup completed, logging in");
            }
            configuration.setCredentialsCheckPending(true);
            login(url, username, password);
        } else {
            showMessage(getLocalization().getLanguageWithErrorCode(StringUtil.isNullOrEmpty(errorCode) ? null : errorCode));
            refreshCaptcha();
        }
    }

    /**
     * Sends mobile?action=signup to the server of the given url.
     *
     * @return null when the account was created, else the error code of the answer
     */
    protected String createAccount(String url, String username, String password, String captchaText)
            throws Exception {
        configuration.setSyncUrl(url);
        configuration.save();

        JSONObject user = new JSONObject();
        user.put("userid", username);
        user.put("password", password);
        JSONObject userData = new JSONObject();
        userData.put("user", user);
        if (captchaManager != null && captchaManager.getCaptchaToken() != null) {
            JSONObject captcha = new JSONObject();
            captcha.put("token", captchaManager.getCaptchaToken());
            captcha.put("value", captchaText != null ? captchaText : "");
            userData.put("captcha", captcha);
        }
        JSONObject data = new JSONObject();
        data.put("data", userData);

        JSONObject response = createSapiHandler().query("mobile", "signup", null, null, data, "POST");
        if (response != null && response.has("error")) {
            return response.getJSONObject("error").optString("code", "");
        }
        return null;
    }

    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, credentialsProvider);
    }
}
