/*
 * Drives sign-in against the sync service. login() resets the shared SapiStore and starts a
 * SapiLoginThread, which checks connectivity, shows a progress dialog, logs in through a
 * SapiSyncHandler and loads the user profile. It then runs the server caps, terms and language
 * checks before performPostLoginTasks. Any exception from that sequence goes to loginFailed, which
 * marks credentials as needing a check, reports the failure and then shows plan selection,
 * user-disabled handling or an error message. Subclasses can queue Runnables in
 * postLoginTaskQueue, which run once on the next successful login, and can override the factory
 * methods to supply their own handlers.
 */
package com.gallavio.client.controller;

import com.gallavio.client.account.SubscriptionHandler;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.localization.LocalizationUtils;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Devices;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.OAuth2WebViewScreen;
import com.gallavio.client.ui.Screen;
import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.dal.DiscardedTodayFeatureRepository;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.sync.InvalidCredentialsMessage;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import javax.annotation.Nullable;

/**
 * Base class containing the common login logic.
 */
public abstract class AuthenticationController {
    private static final String TAG_LOG = "AuthenticationController";

    protected Screen screen;
    protected Controller controller;
    protected Configuration configuration;
    protected Localization localization;
    protected DisplayManager displayManager;
    protected RefreshablePluginManager refreshablePluginManager;
    protected NetworkStatus networkStatus;
    /**
     * Built per instance through PlatformFactory; resetUserData reaches it only through
     * getUserDataDeleter, so subclasses can substitute another deleter.
     */
    protected UserDataDeleter userDataDeleter;
    /**
     * Notified when the login completes successfully.
     */
    protected final LoginSuccessfulListener loginSuccessfulListener;

    /**
     * Handles a 403 login failure. It comes from the constructor argument or, when that is null,
     * from createUserDisabledHandler, and getUserDisabledHandler rebuilds the default if it is
     * later set to null.
     */
    private IUserDisabledHandler userDisabledHandler;

    /**
     * Show the progress dialog while the login is executed
     */
    private static int pDialogId = -1;

    /**
     * Used to add tasks to perform after a successful login.
     * See AuthenticationController#performPostLoginTasks
     */
    protected Queue<Runnable> postLoginTaskQueue = new LinkedList<>();

    /**
     * Takes the configuration, localization, display manager and plugin manager from the
     * controller once and keeps those references. A null handler falls back to the default
     * dialog-based one.
     */
    public AuthenticationController(Screen screen,
            Controller controller,
            final LoginSuccessfulListener loginSuccessfulListener,
            @Nullable IUserDisabledHandler userDisabledHandler) {

        this.screen = screen;
        this.controller = controller;
        this.configuration = controller.getConfiguration();
        this.localization = controller.getLocalization();
        this.displayManager = controller.getDisplayManager();
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
        this.networkStatus = PlatformFactory.createNetworkStatus();
        this.userDataDeleter = PlatformFactory.createUserDataDeleter(controller);
        this.loginSuccessfulListener = loginSuccessfulListener;
        this.userDisabledHandler = userDisabledHandler != null ? userDisabledHandler : createUserDisabledHandler();
    }
    /**
     * Accepts null; the next user-disabled failure then recreates the default handler.
     */
    public void setUserDisabledHandler(IUserDisabledHandler userDisabledHandler) {
        this.userDisabledHandler = userDisabledHandler;
    }
    public AuthenticationController(Screen screen,
                                    Controller controller,
                                    final LoginSuccessfulListener loginSuccessfulListener) {
        // Delegates with a null handler, so the default dialog-based user-disabled handler is
        // used.
        this(screen, controller, loginSuccessfulListener, (IUserDisabledHandler) null);
    }


    /**
     * Login method template. This is used from outside to login into the
     * service.
     */
    public void login() {
        // Reset current store
        SapiStore.getInstance().reset();

        // Start the login thread
        getSapiLoginThread().start();
    }

    /**
     * Factory hook for subclasses. It returns a new thread on every call because a Java Thread can
     * be started only once, so each login() needs a fresh one.
     */
    protected SapiLoginThread getSapiLoginThread() {
        return new SapiLoginThread();
    }

    /**
     * Tasks executed after a successful login
     */
    public void performPostLoginTasks(String user) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "performPostLoginTasks");
        }

        // Report successful phase
        HashMap<String, String> params = new HashMap<String, String>();
        // Reports success to the monitor, using localized strings for both the tag and its value.
        params.put(localization.getLanguage("monitor_tag_phase"), localization.getLanguage("monitor_tag_account_phase_successful"));
        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_login"), params);

        // Refresh all the external services
        controller.getExternalServices().refreshAllServices(null);

        Devices devices = controller.getDevices();
        // Devices can be null, in which case the device refresh is skipped.
        if (devices != null) {
            devices.refreshDevices();
        }

        //Calling the method in order to check for family members use case
        FamilyHubActionHandler familyHubActionHandler = new FamilyHubActionHandler(controller);
        familyHubActionHandler.updateFamilyMembersAndEnabledStatus();

        // Performs eventual implementation specific tasks
        while (!postLoginTaskQueue.isEmpty()) {
            // poll removes each task before running it, so a task added for one login never runs
            // again on a later login.
            postLoginTaskQueue.poll().run();
        }
        displayManager.hideLastCrouton();
        // Removes the force logout flag
        controller.getConfiguration().setForceLogoutWarning(false);

        // The listener is notified after the queued tasks, the crouton hide and the flag reset,
        // and before the progress dialog is closed.
        this.loginSuccessfulListener.onLoginSuccessful();

        // Save timestamp for notification alert 
        configuration.setLastNativeNotificationUserAlertTimestamp(System.currentTimeMillis());

        hideProgressDialog();
    }

    private void showProgressDialog(String message) {
        // Overwrites the stored id, so a second show before a hide leaves only the newer dialog
        // reachable by hideProgressDialog.
        pDialogId = displayManager.showProgressDialog(screen, message);
    }

    private void hideProgressDialog() {
        // Resetting to -1 makes repeated calls no-ops. Both loginFailed and performPostLoginTasks
        // may call this.
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }
    
    protected void showMessage(String message) {
        displayManager.showMessage(screen, message);
    }

    protected void showOkDialog(String message) {
        PlatformFactory.getDialogManager().showAlertDialog(screen, message);
    }

    protected static boolean isPaymentRequiredException(Exception exception) {
        // True only for a SapiException whose code is exactly HTTP-402. Any other exception type
        // gives false.
        boolean isPaymentRequired = false;
        if (exception instanceof SapiException) {
            String code = ((SapiException) exception).getCode();
            isPaymentRequired = code.equals("HTTP-402");
        }
        return isPaymentRequired;
    }

    /**
     * Checks if the exception indicates a user account disabled
     */
    protected static boolean isUserDisabledException(Exception exception) {
        // Same test as isPaymentRequiredException, but for the code HTTP-403.
        boolean isUserDisabled = false;
        if (exception instanceof SapiException) {
            String code = ((SapiException) exception).getCode();
            isUserDisabled = code.equals("HTTP-403");
        }
        return isUserDisabled;
    }

    protected void showPlanSelectionScreen(String key) {
        // Hides the current screen first, then opens the subscription choice screen with the key
        // as its argument.
        displayManager.hideScreen(screen);
        displayManager.showScreen(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID, key, null);
    }

    public Queue<Runnable> getPostLoginTaskQueue() {
        // Returns the live queue rather than a copy, so callers can add tasks for the next
        // successful login.
        return postLoginTaskQueue;
    }

    /**
     * Resets the user preferences.
     */
    @Deprecated
    public void resetUserConfig() {
        configuration.resetUserPreferences();
    }

    protected ProfileHelper createProfileHelper() {
        return new ProfileHelper(controller);
    }

    protected SapiSyncHandler createSapiSyncHandler() {
        return new SapiSyncHandler(configuration);
    }

    /**
     * Runs on the login thread after any failure. It persists the pending credentials check and
     * reports the failure. For a 402 it looks up the current plan; when there is none, meaning a
     * null result or a SUB-1002 error, it starts a server caps check, opens plan selection and
     * returns early. Every other path, including errors during the plan lookup, hides the dialog
     * and then shows either the user-disabled handling for a 403 or a localized error.
     */
    protected void loginFailed(Exception ex) {
        Log.error(TAG_LOG, "Login failed: ", ex);
        configuration.setCredentialsCheckPending(true);
        // Saved at once so the pending flag is stored before any UI is shown.
        configuration.save();

        // Report failed phase
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(localization.getLanguage("monitor_tag_phase"), localization.getLanguage("monitor_tag_account_phase_failed"));
        displayManager.reportToMonitor(localization.getLanguage("monitor_tag_account_login"), params);

        // Is subscription required?
        if (isPaymentRequiredException(ex)) {
            try {
                SubscriptionHandler subscriptionHandler = getSubscriptionHandler();
                
                // load the current plan information
                SubscriptionInfo currentInfo = null;
                try {
                    currentInfo = subscriptionHandler.getCurrentSubscriptionInfo();
                } catch (SapiException e) {
                    String errorCode = e.getCode();
                    // a missing current plan is ignored, any other error is rethrown
                    if (!errorCode.equals("SUB-1002")) {
                        // The outer catch only logs this, so the flow goes on to the generic error
                        // display below.
                        throw e;
                    }
                }

                // no current plan: show the plan selection screen
                if (currentInfo == null) {
                    ServerCapsHandler handler = new ServerCapsHandler(configuration, subscriptionHandler);
                    handler.startServerCapsCheck(false, false);

                    String key = "paymentRequired";
                    // Show plan selection screen
                    showPlanSelectionScreen(key);
                    hideProgressDialog();
                    return;
                }
            } catch (Exception e) {
                // A failed plan lookup is logged and ignored; the normal error handling below
                // still runs.
                Log.error(TAG_LOG, "error trying to get the current plan", e);
            }
        }

        hideProgressDialog();

        // A 403 gets the user-disabled handler instead of a generic message.
        if (AuthenticationController.isUserDisabledException(ex)) {
            getUserDisabledHandler().handleUserDisabled();
        } else {
            String message = LocalizationUtils.getMessageFromException(ex, localization);
            // On the OAuth2 web view the error goes into its retry dialog, so sign-in can be
            // started again. Any other screen gets a plain message.
            if( this.screen instanceof OAuth2WebViewScreen){
                if(Log.isLoggable(Log.TRACE))
                    Log.trace(TAG_LOG, "destroy and recreate the login process");
                ((OAuth2WebViewScreen)this.screen).tryAgainDialog(message);
            }else {
                showMessage(message);
            }
        }
    }

    private IUserDisabledHandler getUserDisabledHandler() {
        if(this.userDisabledHandler == null ) {
            this.userDisabledHandler = createUserDisabledHandler();
        }
        return this.userDisabledHandler;
    }

    private IUserDisabledHandler createUserDisabledHandler() {
        // Default handler: picks the OAuth2 or the plain message variant, puts the localized app
        // name in place of ${APP_NAME}, and shows the text in the web view's retry dialog or an OK
        // alert.
        IUserDisabledHandler userDisabledHandler = () -> {
            String message;
            if (configuration.getCredentialsProvider().isOAuth2Credentials()) {

                message = localization.getLanguage("status_user_disabled_on_login_oauth");
            } else {
                message = localization.getLanguage("status_user_disabled_on_login");
                
            }
            message = StringUtil.replaceAll(message, "${APP_NAME}", localization.getLanguage("app_name"));

            if (AuthenticationController.this.screen instanceof OAuth2WebViewScreen) {
                if (Log.isLoggable(Log.TRACE))
                    Log.trace(TAG_LOG, "destroy and recreate the login process");
                ((OAuth2WebViewScreen) AuthenticationController.this.screen).tryAgainDialog(message);
            } else {
                AuthenticationController.this.showOkDialog(message);
            }

        };
        return userDisabledHandler;
    }

    /**
     * Internal thread used to run the login into the service
     */
    protected class SapiLoginThread extends Thread {
        public void run() {
            // Delegates to the public method, so the same sequence can also be run directly on the
            // caller's thread.
            executeLoginOperation();
        }

        /**
         * Order matters: the profile is read only after loginHandler.login() succeeds, and the
         * caps, terms and language checks finish before performPostLoginTasks notifies the
         * listener. Any exception inside the try goes to loginFailed, and the log level is
         * restored and the configuration saved in every case.
         */
        public void executeLoginOperation() {

            // A null networkStatus skips this check. When offline, the method returns before the
            // progress dialog is shown, so there is nothing to hide.
            if (networkStatus != null && !networkStatus.isConnected()) {
                AuthenticationController.this.showMessage(localization.getLanguage("login_signin_network_error"));
                return;
            }

            try {
                // Trace logging is raised only for this attempt; the finally block restores the
                // previous level.
                configuration.setTempLogLevel(Log.TRACE);
                // Read before logging in, so it holds the previously stored user id for the
                // account-change comparison below.
                String stUsername = configuration.getProfileModel().getUserid();
                loginStarted();
                SapiSyncHandler loginHandler = createSapiSyncHandler();

                loginHandler.login();

                ProfileHelper profileHelper = createProfileHelper();
                ProfileModel userProfile = profileHelper.getUserProfile();

                String username = configuration.getUsername();
                if (StringUtil.isNullOrEmpty(configuration.getUsername())) {
                    // Username is not set, take it from the user profile
                    username = userProfile.getUserid();
                }

                // With OAuth2, flag when a different account has logged in
                if (configuration.getCredentialsProvider().isOAuth2Credentials() && stUsername != null
                        && userProfile.getUserid() != null
                        && !stUsername.equals(userProfile.getUserid())) {
                    configuration.setLoginAccountChanged(true);
                    configuration.save();
                }
                // Cleared only after login and the profile fetch have succeeded; loginFailed sets
                // it back to true.
                configuration.setCredentialsCheckPending(false);

                profileHelper.updateVeryFirstSyncConfiguration();

                startServerCapsCheck();

                checkTermsAndConditions();

                checkLanguage();

                performPostLoginTasks(username);

            } catch (SapiException se) {

                // loginFailed runs first, so on a 403 the user-disabled handling happens before
                // the InvalidCredentialsMessage goes on the bus.
                loginFailed(se);
                // Send the auth failure message
                if ("HTTP-403".equals(se.getCode())) {
                    Log.debug(TAG_LOG, "Sending message after 403 error");
                    InvalidCredentialsMessage msg = new InvalidCredentialsMessage(403);
                    Bus.getInstance().sendMessage(msg);
                }
            } catch (Exception ex) {
                loginFailed(ex);
            } finally {
                // Restore log level
                configuration.restoreLogLevel();
                // Saving after every attempt persists the flags changed in the try block or in
                // loginFailed.
                configuration.save();
            }
        }

        protected void checkTermsAndConditions() {
            TermsAndConditionsHandler termsAndConditions = new TermsAndConditionsHandler(controller);
            termsAndConditions.checkAcceptanceStatus(false);
        }

        protected void checkLanguage() {
            UserLanguageHandler userLanguageHandler = new UserLanguageHandler(controller);
            userLanguageHandler.saveUserLanguageStatus(false);
        }

        /**
         * Starts the server capabilities check
         */
        protected void startServerCapsCheck(){
            // The same caps check loginFailed runs when no plan exists, here on the success path.
            SubscriptionHandler subscriptionHandler = getSubscriptionHandler();
            ServerCapsHandler handler = new ServerCapsHandler(configuration, subscriptionHandler);
            handler.startServerCapsCheck(false, false);
        }
        
        private void loginStarted() {
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Login started");
            }
            // Show progress dialog
            String progressMsg = localization.getLanguage("logging_in_message");
            // Stores the dialog id, which performPostLoginTasks or loginFailed later uses to
            // dismiss it.
            AuthenticationController.this.showProgressDialog(progressMsg);
        }
    }

    protected SubscriptionHandler getSubscriptionHandler() {
        // Returns a new handler on every call; subclasses may override it.
        return new SubscriptionHandler(configuration);
    }

    /**
     * Reset user data
     */
    public void resetUserData() {
        getUserDataDeleter().resetUserData();
    }

    protected UserDataDeleter getUserDataDeleter() {
        return userDataDeleter;
    }

    public void resetUserDiscardedHints() {
        // Clears both discarded-hint repositories, the general one and the one for the current
        // day.
        DiscardedFeatureRepository.getInstance().clear();
        DiscardedTodayFeatureRepository.getInstance().clear();
    }
}
