/*
 * Finishes the intro and login flow on a splash screen. returnValues parses the credentials string
 * and checks it against the sync server. It then stores the credentials and the bandwidth-saver
 * choice, and runs the terms, profile, server-caps and post-login steps before moving on. Failures
 * go to the native login screens when the input can't be parsed, back to the first-run web view
 * when the login is rejected, or to an error message when a later step throws. An
 * AuthenticationController is created lazily with this object as its login listener, so
 * onLoginSuccessful also leads to the next screen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.SplashScreen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.BasicCredentialsProvider;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public class SplashScreenController implements LoginSuccessfulListener {

    private static final String TAG_LOG = SplashScreenController.class.getSimpleName();

    /**
     * Screen that every dialog, message and navigation call in this class is made against.
     */
    private final SplashScreen splashScreen;

    /**
     * Null until getAuthenticationController first creates it.
     */
    protected AuthenticationController authController = null;

    public SplashScreenController(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }

    /**
     * Handles the credentials and the bandwidth saver value returned by the intro.
     * @param credentialsString the serialized credentials
     * @param bandwidthSaverValue the bandwidth saver status, as a number
     */
    public void returnValues(String credentialsString, String bandwidthSaverValue) {
        // The intro is marked as shown and saved before any parsing, so it counts as seen even if
        // a later step fails; the finally block repeats this.
        Controller.getInstance().getConfiguration().setIntroAlreadyShown(true);
        Controller.getInstance().getConfiguration().save();
        BasicCredentials credentials = extractCredentials(credentialsString);
        // Stays -1 when the credentials can't be parsed, which tells hideDialog that there is no
        // dialog to dismiss.
        int progressDailogId = -1;
        try {
            if (credentials == null) {
                onUnparsableCredentials();
                return;
            }
            progressDailogId = showLoggingInDialog();
            // Returns from inside the try still pass through finally, so the dialog shown just
            // above is dismissed on this path too.
            if (!areValidCredentials(credentials)) {
                onInvalidCredentials();
                return;
            }
            // Must run before updateBasicCredentials below replaces the stored credentials; when a
            // different user logs in, the previous user's data, preferences and hints are reset.
            if (!credentials.equals(Controller.getInstance().getConfiguration().getCredentialsProvider().getBasicCredentials())) {
                onAccountChanged();
            }
            Controller controller = Controller.getInstance();
            handleBandWitdhSaverPreference(bandwidthSaverValue);
            controller.getConfiguration().setAuthType(0);
            controller.getConfiguration().setCredentialsCheckPending(false);
            controller.getConfiguration().getCredentialsProvider().updateBasicCredentials(credentials);
            controller.getConfiguration().save();

            // Passing false runs the terms check on this thread and waits for it; that check
            // catches its own exceptions, so they never reach the catch below.
            new TermsAndConditionsHandler(controller).checkAcceptanceStatus(false);
            ProfileHelper profileHelper = new ProfileHelper(controller);
            profileHelper.getUserProfile();
            profileHelper.updateVeryFirstSyncConfiguration();

            SubscriptionHandler subscriptionHandler = new SubscriptionHandler(controller.getConfiguration());
            ServerCapsHandler serverCapsHandler = new ServerCapsHandler(controller.getConfiguration(), subscriptionHandler);
            serverCapsHandler.startServerCapsCheck(false, false);

            getAuthenticationController().performPostLoginTasks(credentials.getUsername());

            introNavigationCompleted();
        } catch (Exception e) {
            // Any other exception thrown inside the try lands here; introNavigationCompleted is
            // skipped, a generic localized message is shown and the screen is told that navigation
            // failed.
            e.printStackTrace();
            String msg = Controller.getInstance().getLocalization().getLanguage("webview_error_message_generic");
            Controller.getInstance().getDisplayManager().showMessage(splashScreen, msg);
            splashScreen.introNavigationFailed();
        } finally {
            Controller.getInstance().getConfiguration().setIntroAlreadyShown(true);
            Controller.getInstance().getConfiguration().save();
            hideDialog(progressDailogId);
        }
    }

    /**
     * Accepts only 0, 1 or 2: for example "1" sets status 1 and marks setup as shown, while "5",
     * "abc" or null end up as -1 and leave the configuration unchanged. Nothing is saved here;
     * returnValues saves afterwards.
     */
    private void handleBandWitdhSaverPreference(String bandwidthSaverValue) {
        int value = -1;
        try {
            // A null or non-numeric string throws NumberFormatException, which is swallowed so
            // value stays -1.
            value = Integer.valueOf(bandwidthSaverValue);
        } catch (Exception e) {
            // nothing to do
        }
        if (value > 2 || value < 0) {
            value = -1;
        }
        if (value != -1) {
            Controller.getInstance().getConfiguration().setBandwidthSaverStatus(value);
            Controller.getInstance().getConfiguration().setSetupAlreadyShown(true);
        }
    }

    /**
     * Clears the previous account's data, preferences and dismissed hints; returnValues stores the
     * new credentials only after this.
     */
    private void onAccountChanged() {
        getAuthenticationController().resetUserData();
        Controller.getInstance().getConfiguration().resetUserPreferences();
        getAuthenticationController().resetUserDiscardedHints();
    }

    /**
     * Called on invalid credentials: shows the first run and login view again.
     */
    private void onInvalidCredentials() {
            // By this point returnValues has already set the intro-shown flag, so the second
            // argument passed here is false.
            String userData = StringUtil.getFirstRunAndLoginWebviewUrlWithParameters(Controller.getInstance().getCustomization().getFirstRunAndLoginUrl(),
            !Controller.getInstance().getConfiguration().isIntroAlreadyShown());

            splashScreen.showFirstRunAndLoginView(userData);

        String msg = Controller.getInstance().getLocalization().getLanguage("webview_error_message_generic");
        Controller.getInstance().getDisplayManager().showMessage(splashScreen, msg);
    }

    /**
     * Checks the candidate through a separate BasicCredentialsProvider, so the stored credentials
     * stay untouched; any exception from the login, not only SapiException, counts as invalid.
     */
    private boolean areValidCredentials(BasicCredentials credentials) {
        try {
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider(credentials);
            String syncUrl = Controller.getInstance().getConfiguration().getSyncUrl();
            verifyCredentials(Controller.getInstance(), credentialsProvider, syncUrl);
            return true;
        } catch ( Exception e ) {
            return false;
        }
    }

    /**
     * Called when the returned credentials cannot be parsed.
     * Goes to the native login/signup screen.
     */
    private void onUnparsableCredentials() {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "unparsable credentials from the microsite, we go the the native login / signup flow");
        }
        // The auth type is reset to the customization default before the screen is chosen, because
        // computeNextScreenOnInvalidCredentials branches on it.
        int authType = Controller.getInstance().getCustomization().getAuthTypeDefault();
        Controller.getInstance().getConfiguration().setAuthType(authType);

        Controller.ScreenID nextScreenId = computeNextScreenOnInvalidCredentials();
        closeAndOpenNextScreen(nextScreenId);
    }

    /**
     * Returns null when BasicCredentials.from throws InvalidParameterException; any other runtime
     * exception reaches returnValues before its try block.
     */
    private BasicCredentials extractCredentials(String credentialsString) {
        BasicCredentials credentials = null;
        try {
            credentials = BasicCredentials.from(credentialsString);
        } catch ( InvalidParameterException e ) {
        }
        return credentials;
    }

    protected void hideDialog(int dialogId) {
        // -1 marks that no dialog was shown.
        if (dialogId != -1) {
            Controller.getInstance().getDisplayManager().dismissProgressDialog(splashScreen,dialogId);
        }
        }

    /**
     * Returns the display manager's dialog id, which is later passed to hideDialog.
     */
    protected int showLoggingInDialog() {
        String msg = Controller.getInstance().getLocalization().getLanguage("logging_in_message");
        return Controller.getInstance().getDisplayManager().showProgressDialog(splashScreen, msg);
    }

    /**
     * Throws SapiException when the server login fails; returning normally is the only sign that
     * the credentials are valid.
     */
    protected void verifyCredentials(Controller controller, CredentialsProvider credentialsProvider, String syncUrl) throws SapiException {
        SapiSyncHandler sapiSyncHandler = new SapiSyncHandler(syncUrl, credentialsProvider, controller.getConfiguration());
        sapiSyncHandler.login();
    }

    /**
     * Called to close the splash screen and open the next screen
     */
    public void closeAndOpenNextScreen(Controller.ScreenID nextScreenId) {
        // Delegates with an empty attribute map.
        closeAndOpenNextScreen(nextScreenId, new HashMap<String, Object>());
    }

    /**
     * Called to close the splash screen and open the next screen
     */
    public void closeAndOpenNextScreen(Controller.ScreenID nextScreenId, Map<String, Object> attributes) {
        // The next screen is shown before the splash screen is hidden.
        Controller.getInstance().getDisplayManager().showScreen(nextScreenId, attributes);
        Controller.getInstance().getDisplayManager().hideScreen(splashScreen);
    }

    public void introNavigationCompleted() {
        // Marks and saves the intro flag first, then lets the splash screen navigate onward.
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.setIntroAlreadyShown(true);
        configuration.save();
        splashScreen.goToNextScreen();
    }

    protected AuthenticationController getAuthenticationController() {
        // Created lazily with this object as the login listener, so onLoginSuccessful is called
        // back here.
        if(authController == null) {
            authController = PlatformFactory.createAuthenticationController(splashScreen, Controller.getInstance(), this);
        }

        return authController;
    }


    /**
     * Example: with auth type 1 and OAuth screen type SSO the result is the SSO login screen;
     * NATIVE and MOBILECONNECT give the welcome screen, and any other type gives the OAuth2 web
     * view. For any other auth type the login screen is chosen when mobile signup is disabled or a
     * forced-logout warning is pending; otherwise the welcome screen is kept.
     */
    public Controller.ScreenID computeNextScreenOnInvalidCredentials() {
        Log.info(TAG_LOG, "got invalid credentials from microsite, choosing next screen id");
        // Default result, kept when no branch below replaces it.
        Controller.ScreenID nextScreenId = Controller.ScreenID.WELCOME_SCREEN_ID;
        if(Controller.getInstance().getConfiguration().getAuthType() == 1) {
            switch (Controller.getInstance().getCustomization().getOauthLoginScreenType()) {
                case NATIVE:
                    nextScreenId = Controller.ScreenID.WELCOME_SCREEN_ID;
                    break;
                case MOBILECONNECT:
                    nextScreenId = Controller.ScreenID.WELCOME_SCREEN_ID;
                    break;
                case SSO:
                    nextScreenId = Controller.ScreenID.SSO_LOGIN_SCREEN_ID;
                    break;
                default:
                    nextScreenId = Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
            }
        } else if (!Controller.getInstance().getCustomization().getMobileSignupEnabled() || Controller.getInstance().getConfiguration().isForceLogoutWarning() ) {
            nextScreenId = Controller.ScreenID.LOGIN_SCREEN_ID;
        }
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "returning next screen id " + nextScreenId);
        }

        return nextScreenId;
    }

    /**
     * Implement LoginSuccessfulListener to handle a successful login.
     */
    @Override
    public void onLoginSuccessful() {
        // Reached through the AuthenticationController that getAuthenticationController registers
        // this object with.
        splashScreen.goToNextScreen();
    }
}
