package com.gallavio.client.controller;

import android.os.Bundle;

import com.gallavio.client.auth.firebase.FirebaseSDKWrapperFactory;
import com.gallavio.client.auth.firebase.FirebaseSDKWrapperI;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller.ScreenID;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.CancellableTask;
import com.gallavio.client.sso.SSOManager;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.MainScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.Task;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class handles the logout action and the message from the server
 * signaling logout conditions: invalid credentials and user disabled.
 * The handler can be easily instantiated and saved in the Controller. It
 * also keeps a local reference to the controller to be able to retrieve
 * all the resources needed for the logout process.
 */
public class LogoutHandler {

    private static final String TAG_LOG = LogoutHandler.class.getSimpleName();
    /**
     * Bundle key under which showLogoutActivity passes one of the three LOGOUT_* modes (0, 1 or 2)
     * to the logout activity.
     */
    public final static String LOGOUT_ACTIVITY_MODE = "logout_activity_mode";
    public final static int LOGOUT_FROM_ACCOUNT_SETTING = 0;
    public final static int LOGOUT_USER_DISABLED = 1;
    public final static int LOGOUT_INVALID_CREDENTIALS = 2;

    private Controller controller;
    private LogoutMessageHandler logoutMessageHandler;
    protected InternalLogoutHandler internalLogoutHandler;

    /**
     * The protected constructor takes the Firebase wrapper directly; this factory builds it from
     * the customization.
     */
    public static LogoutHandler from(Controller controller) {
        return new LogoutHandler(controller, FirebaseSDKWrapperFactory.create(controller.getCustomization()));
    }

    protected LogoutHandler(Controller controller, FirebaseSDKWrapperI firebaseSDKWrapper) {
        this.controller = controller;
        this.internalLogoutHandler = new InternalLogoutHandler(controller, firebaseSDKWrapper);
        this.logoutMessageHandler   = new LogoutMessageHandler();

        // Every instance registers its own handler, and nothing in this class unregisters it.
        BusService.registerMessageHandler(InvalidCredentialsMessage.class, logoutMessageHandler);
    }

    /**
     * Perform all the operations for a generic logout from the logout menu.
     * This includes canceling network tasks, clear the sapi session, clear
     * the local configuration, enable/disable services and tasks, restart
     * from the first screen.
     */
    public void logoutAccountSettingScreen(final Screen screen) {
        // On the SSO path only the logout activity is started; the internal logout is not run
        // here. Any exception, including ClassNotFoundException from showLogoutActivity, falls
        // back to the internal logout.
        try {
            if (isSSOAuthenticationType()) {
                controller.getDisplayManager().hideScreen(screen);
                showLogoutActivity(LOGOUT_FROM_ACCOUNT_SETTING);
                return;
            }
        } catch (Exception ex) {
            // The settings screen may already be hidden at this point if showing the activity
            // failed.
            Log.error(TAG_LOG, () -> "Error starting the logout activity (logout from settings): run the normal logout code instead", ex);
            internalLogoutHandler.logoutAccountSettingScreen(screen);
            return;
        }
        internalLogoutHandler.logoutAccountSettingScreen(screen);
    }

    /**
     * Handle logout when the user has been disabled. If the current screen is not valid loads
     * automatically the splashscreen or login screen to start the logout/cleanup code
     */
    public void logoutUserDisabled() {
        try {
            if (isSSOAuthenticationType()) {
                showLogoutActivity(LOGOUT_USER_DISABLED);
                return;
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error starting the logout activity (logout disabled): run the normal logout code instead", ex);
            internalLogoutHandler.logoutUserDisabled();
            return;
        }
        internalLogoutHandler.logoutUserDisabled();
    }

    /**
     * Handle logout when credentials are not valid: send an analytics event
     * log to the server, logout the current user and show the login screen
     * to initiate the new login.
     */
    void logoutInvalidCredentials() {
        // The event is sent before the SSO check, so it goes out on both paths, even when the
        // activity fails to start.
        String eventDescription = controller.getLocalization().getLanguage("monitor_tag_logout_from_server");
        controller.getMonitor().sendEvent(eventDescription);
        try {
            if (isSSOAuthenticationType()) {
                showLogoutActivity(LOGOUT_INVALID_CREDENTIALS);
                return;
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, () -> "Error starting the logout activity (invalid credentials): run the normal logout code instead", ex);
            internalLogoutHandler.logoutInvalidCredentials();
            return;
        }
        internalLogoutHandler.logoutInvalidCredentials();
    }


    /**
     * Perform all the operations necessary to logout and restart from the
     * initial screen: this includes canceling network tasks, clear the sapi
     * session, clear the local configuration, enable/disable services and
     * tasks.
     */
    protected void logout() {
        internalLogoutHandler.logout();
    }

    /**
     * Auth type 1 is the value InternalLogoutHandler treats as OAuth; both conditions must hold.
     */
    private boolean isSSOAuthenticationType() {
        return controller.getConfiguration().getAuthType() == 1 &&
                controller.getCustomization().getOauthLoginScreenType() == Customization.OAuthLoginScreenType.SSO;
    }

    private void showLogoutActivity(int logoutMode) throws ClassNotFoundException {
        Class clazz = SSOManager.getNewInstance().getLogoutActivityClass();
        Bundle bundle = new Bundle();
        bundle.putInt(LOGOUT_ACTIVITY_MODE, logoutMode);
        // The activity reads the mode from the bundle under LOGOUT_ACTIVITY_MODE.
        controller.getDisplayManager().showScreen(clazz, bundle);
    }

    /**
     * Handles the internal logout operations
     */
    public static class InternalLogoutHandler {

        final Controller controller;
        /**
         * Captured once at construction; later calls use this instance, not whatever the
         * controller holds then.
         */
        final DisplayManager displayManager;
        final FirebaseSDKWrapperI firebase;

        public InternalLogoutHandler(Controller controller, FirebaseSDKWrapperI firebaseSDKWrapper) {
            this.controller = controller;
            this.displayManager = controller.getDisplayManager();
            this.firebase = firebaseSDKWrapper;
        }

        /**
         * Perform all the operations for a generic logout from the logout menu.
         * This includes canceling network tasks, clear the sapi session, clear
         * the local configuration, enable/disable services and tasks, restart
         * from the first screen.
         */
        public void logoutAccountSettingScreen(final Screen screen) {
            // State is cleared first, so even if the navigation below throws, the logout itself
            // has already happened.
            logout();
            // Take the user to the restart from screen.
            try {
                if (StringUtil.isNotNullNorEmpty(controller.getCustomization().getFirstRunAndLoginUrl())) {
                    // If there is an external link for first run and login, go to the
                    // splash screen. The user will then have to load it and it will be
                    // responsible to go the login or wherever is needed
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("hideSplashScreen", true);
                    displayManager.showScreen(ScreenID.SPLASH_SCREEN_ID, params);
                } else {
                    ScreenID screenId = getScreenToRestartFrom(false);
                    displayManager.showScreen(screenId);
                }
                // The restart screen is shown before the settings and main screens are hidden.
                displayManager.hideScreen(screen);
                if (controller.getMainScreenController() != null) {
                    displayManager.hideScreen(controller.getMainScreenController().mainScreen);
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Unable to logout", ex);
            }
        }

        /**
         * Handle logout when the user has been disabled. If the current screen is not valid loads
         * automatically the splashscreen or login screen to start the logout/cleanup code
         */
        public void logoutUserDisabled() {
            logout();
            // For auth type 1, no screen is hidden or shown after the cleanup.
            if (isOauthAuthenticationType()) {
                // OAuth2 users are not taken to any restart screen here
                return;
            }
            try {
                // This check only selects a debug message; both branches continue the same way.
                if (displayManager.getCurrentUiScreen() != null) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Screen is valid, screenStack have an entry");
                    }
                }
                else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Screen is invalid, screenStack is empty");
                    }
                }
                MainScreenController mainScreenController = controller.getMainScreenController();
                // We need to take care of the case where the mainscreencontroller is not yet
                // instantiated or not in foreground. In this case we need to hide only
                // the current screen in the screen stack.
                if (mainScreenController != null && mainScreenController.isInForeground()) {
                    MainScreen mainScreen = mainScreenController.getMainScreen();
                    displayManager.hideScreen(mainScreen);
                } else {
                    Screen currentScreen = (Screen)displayManager.getCurrentUiScreen();
                    displayManager.hideScreen(currentScreen);
                }
                // false lets mobile signup lead to the welcome screen.
                ScreenID screenId = getScreenToRestartFrom(false);
                displayManager.showScreen(screenId);
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Unable to logout", ex);
            }
        }

        /**
         * Handle logout when credentials are not valid: logout the current user,
         * invalidate the credentials and show the login screen (or a notification
         * if the app is in background) to initiate the new login.
         */
        public void logoutInvalidCredentials() {
            logout();
            // Credentials are reset after logout(), so the session thread started there sees the
            // configuration as it is when it runs.
            invalidateCredentials();
            try {
                if (displayManager.getCurrentUiScreen() != null) {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Screen is valid, screenStack have an entry");
                    }
                }
                else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Screen is invalid, screenStack is empty");
                    }
                }

                // In background only a notification is shown, but the main screen is still hidden
                // below in both cases.
                if (displayManager.isAppInBackground()) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Show notification force logout because credentials incorrect");
                    }
                    controller.getNotificationController().showNotificationChangedCredentials();
                } else {
                    // true skips the welcome screen for mobile signup, going to login unless a
                    // first-run URL or Firebase auth applies.
                    ScreenID screenId = getScreenToRestartFrom(true);
                    displayManager.showScreen(screenId);
                }
                MainScreenController mainScreenController = controller.getMainScreenController();
                if (mainScreenController != null) {
                    MainScreen mainScreen = mainScreenController.getMainScreen();
                    if (mainScreen != null) {
                        displayManager.hideScreen(mainScreen);
                    }
                }
            } catch (Exception ex) {
                Log.error(TAG_LOG, () -> "Unable to logout", ex);
            }
        }

        /**
         * Perform all the operations necessary to logout and restart from the
         * initial screen: this includes canceling network tasks, clear the sapi
         * session, clear the local configuration, enable/disable services and
         * tasks.
         */
        protected void logout() {

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG,"logout fired");
            }

            Configuration configuration = controller.getConfiguration();

            // Hide all the croutons only in case of non force logout
            // (eg. the clean logout from menu)
            if (!configuration.isForceLogoutWarning()) {
                displayManager.hideAllCroutons();
            }

            // Returns before the network tasks are actually cancelled, since that happens on its
            // own thread.
            cancelRunningTasks();
            PlatformFactory.createContactsSyncScheduler().disable();

            configuration.setEmailRequestPending(true);
            // While this flag is set, LogoutMessageHandler ignores InvalidCredentialsMessage, so
            // further server errors after a logout do not trigger another one.
            configuration.setCredentialsCheckPending(true);

            // Reset the counters for notifications
            controller.getNotificationController().disableNotifications();

            // Auth type 2 only.
            if (isFirebaseAuthenticationType()) {
                // Execute the logout from Firebase so the user needs to login again after logout
                firebase.signOut();
            }


            // Delete the new user flag
            configuration.setNewAccountCreated(false);
            configuration.setMediaVeryFirstSync(false);

            // One save persists all the flags set above.
            configuration.save();

            // Clear the current session.
            new Thread() {
                @Override
                public void run() {
                    if (!isAccessTokenSaved()) {
                        PlatformFactory.createHttpConnectionAdapterForSapi().resetCookies();
                        SapiStore.getInstance().reset();
                    }
                }
            }.start();

            // The main screen controller can be null if it was never created; the wifi lock is
            // then left alone.
            if (controller.getMainScreenController() != null) {
                // Release the wifi lock
                controller.getMainScreenController().releaseWifi();
            }
        }

        private void cancelRunningTasks () {
            RefreshTrigger refreshTrigger = controller.getRefreshTrigger();
            // The refresh is cancelled synchronously; network tasks are cancelled on a separate
            // thread.
            if (refreshTrigger.isRefreshInProgress()) {
                // Stop any sync refresh in progress
                refreshTrigger.cancelRefresh();
            }

            // Running in separate thread so as not to create ANR
            new CancelNetworkTasks(controller).start();
        }

        /**
         * @return true if both the OAuth2 access token and refresh token are saved
         * in the configuration
         */
        public boolean isAccessTokenSaved() {
            Configuration configuration = controller.getConfiguration();
            // An empty string counts as missing, the same as null; both tokens are required.
            return configuration.getOAuth2AccessToken() != null && !configuration.getOAuth2AccessToken().isEmpty() &&
                    configuration.getOAuth2RefreshToken() != null && !configuration.getOAuth2RefreshToken().isEmpty();
        }

        protected ScreenID getScreenToRestartFrom(boolean invalidCredentials) {
            ScreenID screenId;
            // Example: auth type 1 with SSO gives SSO_LOGIN_SCREEN_ID, any unlisted screen type
            // gives the webview. With auth type neither 1 nor 2, mobile signup on and
            // invalidCredentials true, no first-run URL gives LOGIN_SCREEN_ID.
            if (isOauthAuthenticationType()) {
                switch (controller.getCustomization().getOauthLoginScreenType()) {
                    case NATIVE :
                    case MOBILECONNECT:
                        screenId = ScreenID.WELCOME_SCREEN_ID;
                        break;
                    case SSO:
                        screenId = ScreenID.SSO_LOGIN_SCREEN_ID;
                        break;
                    default:
                        screenId = ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
                }
            } else {
                // A configured first-run URL takes precedence over both mobile signup and
                // Firebase.
                if (StringUtil.isNotNullNorEmpty(controller.getCustomization().getFirstRunAndLoginUrl())) {
                    // If there is an external link for first run and login, go to the
                    // splash screen. The user will then have to load it and it will be
                    // responsible to go the login or wherever is needed
                    screenId = ScreenID.SPLASH_SCREEN_ID;
                } else if ((controller.getCustomization().getMobileSignupEnabled() && !invalidCredentials) ||
                        isFirebaseAuthenticationType()) {
                    screenId = ScreenID.WELCOME_SCREEN_ID;
                } else {
                    screenId = ScreenID.LOGIN_SCREEN_ID;
                }
            }
            return screenId;
        }

        /**
         * Resets basic credentials to the default ones from the customization.
         */
        private void invalidateCredentials() {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Invalidate credentials");
            }
            if(controller != null) {
                Customization customization =  controller.getCustomization();
                CredentialsProvider credentialsProvider = controller.getConfiguration().getCredentialsProvider();
                // Only basic credentials are replaced with the customization defaults; other
                // providers are left untouched.
                if (credentialsProvider.isBasicCredentials()) {

                    BasicCredentials credentials = new BasicCredentials(
                            customization.getUserDefault(),
                            customization.getPasswordDefault(),
                            customization.getCredentialsInfoDefault()
                    );
                    credentialsProvider.updateBasicCredentials(credentials);
                }
            }
        }

        private boolean isOauthAuthenticationType() {
            return controller.getConfiguration().getAuthType() == 1;
        }

        private boolean isFirebaseAuthenticationType() {
            return controller.getConfiguration().getAuthType() == 2;
        }

    }

   /**
     * Cancels all cancellable tasks of the network task executor. This is done on a
     * separate thread so as not to create ANR
     */
    private static class CancelNetworkTasks extends Thread {

        final Controller controller;

        public CancelNetworkTasks (Controller controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            // Only CancellableTask instances are cancelled; other tasks keep running.
            for (Task task : controller.getNetworkTaskExecutor().getTasks()) {
                if (task instanceof CancellableTask) {
                    CancellableTask cTask = (CancellableTask)task;
                    if (Log.isLoggable(Log.INFO)) {
                        Log.info(TAG_LOG, "Cancelling task " + cTask.getId());
                    }
                    cTask.cancel();
                }
            }
        }
    }


    /**
     * Handler for the InvalidCredentialsMessage events.
     */
    private class LogoutMessageHandler implements BusMessageHandler {

        public LogoutMessageHandler() { }

        public void receiveMessage(BusMessage msg) {

            if (msg instanceof InvalidCredentialsMessage) {
                InvalidCredentialsMessage expired = (InvalidCredentialsMessage)msg;
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Received InvalidCredentialsMessage, "
                            + "HTTP Code: " + expired.getError());
                }
                Configuration configuration = controller.getConfiguration();
                // during credentials-check pending the message
                // is ignored because the user is still in process of login
                if (configuration.isCredentialsCheckPending()) {
                    return;
                }
                // 403 Forbidden takes the user-disabled path even if the force-logout flag is
                // already set.
                if (expired.getError() == HttpURLConnection.HTTP_FORBIDDEN) {
                    // the flag will make the logout show the user disabled dialog
                    configuration.setUserDisabledDialog(true);
                    logoutUserDisabled();
                } else {
                    // credentials are invalid
                    // we want to force a logout here
                    if (!configuration.isForceLogoutWarning()) {

                        // user could be already logged out by another event
                        // therefore this condition serves to avoid a double logout

                        if (controller.getConfiguration().getAuthType() == 1) {
                            // Auth type 1 only.
                            configuration.setOauth2ForcedToLogout(true);
                        }

                        configuration.setForceLogoutWarning(true);

                        logoutInvalidCredentials();
                    }
                }
            }
        }

        public boolean runOnSeparateThread() {
            return false;
        }
    }

}
