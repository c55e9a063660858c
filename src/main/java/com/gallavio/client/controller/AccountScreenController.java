/*
 * Drives an account login screen by moving values between the screen fields, the saved
 * configuration and the stored basic credentials. The constructor caches shared objects from the
 * Controller and, when no basic credentials exist, writes the customization's default auth type
 * into the configuration. initScreen fills the fields from saved or default values. login reads
 * them back, trims and validates them, and saves the new values and starts authentication only
 * when the server URL or username differs from the saved ones or a credentials check is pending.
 * Success comes back through onLoginSuccessful. The progress dialog id is a static field shared by
 * every instance.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.AccountScreen;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Base account screen controller implementation
 */
public abstract class AccountScreenController  implements LoginSuccessfulListener  {

    private static final String TAG_LOG = "AccountScreenController";

    /**
     * May be null: initScreen and login check for that, but hasChanges, onLoginSuccessful and
     * getPreviousScreenInFlow use it directly.
     */
    protected AccountScreen screen          = null;
    protected Controller controller         = null;
    protected Configuration configuration   = null;
    protected Customization customization   = null;
    /**
     * Filled lazily by getAuthenticationController, so one instance is reused for every login from
     * this controller.
     */
    protected AuthenticationController authController = null;
    private Localization localization       = null;
    protected RefreshablePluginManager refreshablePluginManager  = null;

    protected DisplayManager displayManager = null;

    protected NetworkStatus networkStatus = null;

    /**
     * Read once in the constructor; every later credential read and update goes through this
     * provider.
     */
    protected CredentialsProvider credentialsProvider;

    public AccountScreenController(Controller controller, AccountScreen screen, NetworkStatus networkStatus) {
        this.controller = controller;
        this.screen = screen;
        this.configuration = controller.getConfiguration();
        this.customization = controller.getCustomization();
        this.localization = controller.getLocalization();
        this.refreshablePluginManager = controller.getRefreshablePluginManager();
        this.displayManager = controller.getDisplayManager();
        this.networkStatus = networkStatus;

        // Depends on configuration having been assigned above, so this must stay after the field
        // setup.
        credentialsProvider = configuration.getCredentialsProvider();

        BasicCredentials basicCredentials = credentialsProvider.getBasicCredentials();
        // With no stored credentials the default auth type is set in the configuration but not
        // saved here.
        if (basicCredentials == null) {
            int defaultAuthType = customization.getAuthTypeDefault();
            configuration.setAuthType(defaultAuthType);
        }
    }

    /**
     * Fill the server url, username and password fields using the saved
     * username if any, otherwise the ones provided by the customization
     */
    public void initScreen() {

        String username = null;
        BasicCredentials basicCredentials = credentialsProvider.getBasicCredentials();
        // A non-null saved username wins even when it is empty: a saved "" is shown instead of the
        // customization default.
        if (basicCredentials != null && basicCredentials.getUsername() != null) {
            username = basicCredentials.getUsername();
        } else {
            username = customization.getUserDefault();
        }
        // The server field comes from the configured sync URL and the password from the
        // customization default, never from the stored password.
        initScreen(configuration.getSyncUrl(), username, customization.getPasswordDefault());
    }

    /**
     * Fill the server url, username and password fields using the parameters
     * @param server the server url
     * @param user the username
     * @param pwd the password
     */
    protected void initScreen(String server, String user, String pwd) {
        // With no screen the call does nothing.
        if (screen != null) {
            screen.setServerUrl(server);
            screen.setUsername(user);
            screen.setPassword(pwd);
        }
    }

    /**
     * Called to login with the credentials displayed on the screen
     */
    public void login() {

        if (screen != null) {
            String urlToConnect = screen.getServerUrl();
            String username = screen.getUsername();
            String password = screen.getPassword();
            // Values are passed untrimmed; the overload trims them, so the screen getters must not
            // return null.
            login(urlToConnect, username, password);
        } else {
            Log.error(TAG_LOG, "Cannot save, account screen is null");
        }
    }

    /**
     * Saves the account data in the model. Does not close the screen
     */
    protected void login(String urlToConnect, String username, String password) {
        // Runs before validation, so even input that is rejected below can change the roaming
        // setting.
        enableRoamingTrafficIfNeeded();
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Logging in...");
        }

        String trimmedUrlToConnect = urlToConnect.trim();
        String trimmedUsername = username.trim();
        String trimmedPassword = password.trim();

        // The checks run on trimmed values, so a password of "   " becomes "" and shows the
        // empty-parameters message without saving anything.
        if(StringUtil.isNullOrEmpty(trimmedUsername) || StringUtil.isNullOrEmpty(trimmedPassword) || StringUtil.isNullOrEmpty(trimmedUrlToConnect)) {
            showMessage(localization.getLanguage("login_failed_empty_params"));
            return;

        }
        if (!StringUtil.isValidProtocol(trimmedUrlToConnect)) {
            showMessage(localization.getLanguage("status_invalid_url"));
            return;
        }

        // Both helpers return "" instead of null, so the equals calls below cannot fail on a
        // missing saved value.
        String serverUrlToConnect = getSavedServer();
        String savedUsername = getSavedUsername();
        // Example: saved URL and username both match the screen and no check is pending, so only
        // the debug line is logged; changing the username from bob to ann enters this block.
        if(configuration.isCredentialsCheckPending() || !serverUrlToConnect.equals(trimmedUrlToConnect) || !savedUsername.equals(trimmedUsername)){
            // With a saved username, the account is marked changed only when the username or
            // server differ; a pending check with identical values re-authenticates without
            // marking it.
            if(StringUtil.isNotNullNorEmpty(savedUsername.trim())){
                if (!savedUsername.equals(trimmedUsername) || !serverUrlToConnect.equals(trimmedUrlToConnect))
                {
                    configuration.setLoginAccountChanged(true);

                }
            }
            else{
                /* 
                 If the old user id and the new username are different, the login account is marked as changed.
                 */
                String userId = configuration.getUserId();            
                // Example: no saved username, stored user id bob, typed ann marks the account
                // changed; typed bob, or an empty user id, does not.
                if (StringUtil.isNotNullNorEmpty(userId) && !userId.equals(trimmedUsername)) {
                    configuration.setLoginAccountChanged(true);
                }
            }
            // The URL is saved and the device info cleared and persisted before the credentials
            // are updated, so authentication below sees the new server.
            configuration.setSyncUrl(trimmedUrlToConnect);
            // Clear out device inf
            configuration.setServerDevInf(null);
            configuration.save();
            BasicCredentials basicCredentials = credentialsProvider.getBasicCredentials();
            basicCredentials.setUsername(trimmedUsername);
            basicCredentials.setPassword(trimmedPassword);
            credentialsProvider.updateBasicCredentials(basicCredentials);
            // Starts only after both configuration and credentials hold the new values; since this
            // controller is passed as listener, success arrives in onLoginSuccessful.
            AuthenticationController ac = getAuthenticationController();
            ac.login();
        } else {
            if(Log.isLoggable(Log.DEBUG)){
                Log.debug(TAG_LOG, "No need to authenticate");
            }
        }
    }

    private String getSavedUsername() {
        BasicCredentials basicCredentials = credentialsProvider.getBasicCredentials();
        if (basicCredentials != null && basicCredentials.getUsername() != null) {
            return basicCredentials.getUsername();
        } else {
            return "";
        }
    }

    private String getSavedServer() {
        String syncUrl = configuration.getSyncUrl();
        return syncUrl != null ? syncUrl : "";
    }


    /**
     * Enables Roaming traffic if it is currently disabled and we are currently in a roaming network
     */
    protected void enableRoamingTrafficIfNeeded() {
        // Only on a roaming data connection, a roaming saver status of 2 becomes 1 and is saved;
        // any other status is left alone.
        if (networkStatus.isDataConnectionOverNetworkRoaming()) {
            // If roaming we make sure it is enabled
            if (configuration.getRoamingSaverStatus() == 2) {
                configuration.setRoamingSaverStatus(1);
                configuration.save();
            }
        }
    }

    protected AuthenticationController getAuthenticationController() {
        if (authController == null) {
            // Passes this controller as the login-successful listener.
            authController = PlatformFactory.createAuthenticationController(screen, controller, this);
        }
        return authController;
    }

    /**
     * Static, so all instances share one id; -1 means no dialog is tracked, and a second
     * showProgressDialog replaces the stored id.
     */
    private static int pDialogId = -1;
    protected void showProgressDialog(String message) {
        pDialogId = displayManager.showProgressDialog(screen, message);
    }

    protected void hideProgressDialog() {
        // Resetting to -1 makes a repeated hide a no-op.
        if (pDialogId != -1) {
            displayManager.dismissProgressDialog(screen, pDialogId);
            pDialogId = -1;
        }
    }

    /**
     * Check if the server url or username on the screen differ from the saved ones
     */
    public boolean hasChanges() {

        boolean hasChanges = false;

        String urlFromScr = screen.getServerUrl();
        String usernameFromScr = screen.getUsername();

        String urlFromConf = StringUtil.removeProtocolFromUrl(getSavedServer());
        String usernameFromConf = getSavedUsername();

        if (!urlFromConf.equals(StringUtil.removeProtocolFromUrl(urlFromScr))     ||
                !usernameFromConf.equals(usernameFromScr)) {

            hasChanges = true;
        }
        return hasChanges;
    }

    protected void showMessage(String message) {
        // Fetches the display manager from the controller on each call instead of using the cached
        // field.
        controller.getDisplayManager().showMessage(screen, message);
    }


    protected void promptDialog(String message) {
        // Shows a blocking alert through the platform dialog manager, unlike showMessage.
        PlatformFactory.getDialogManager().showAlertDialog(this.screen, message);
    }

    protected Localization getLocalization() {
        return localization;
    }

    public void onLoginSuccessful() {
        // Invoked by the authentication controller after a successful login.
        screen.goToNextScreen();
    }

    protected Controller.ScreenID getPreviousScreenInFlow() {

        Controller.ScreenID accountScreen = screen.getScreenId();

        Controller.ScreenID prevScreenInFlow = Controller.ScreenID.UNDEFINED_SCREEN_ID;

        // Only login and signup screens can have a previous screen. Example: a first-run URL set
        // gives UNDEFINED even if mobile signup is on; no such URL with signup enabled gives
        // WELCOME; neither gives UNDEFINED.
        switch (accountScreen) {

            case LOGIN_SCREEN_ID:
            case SIGNUP_SCREEN_ID:

                if (StringUtil.isNotNullNorEmpty(customization.getFirstRunAndLoginUrl())) {

                    prevScreenInFlow = Controller.ScreenID.UNDEFINED_SCREEN_ID;

                } else if (customization.getMobileSignupEnabled()) {

                    prevScreenInFlow = Controller.ScreenID.WELCOME_SCREEN_ID;

                }

                break;

            default:
                prevScreenInFlow = Controller.ScreenID.UNDEFINED_SCREEN_ID;
                break;
        }

        return prevScreenInFlow;
    }
}
