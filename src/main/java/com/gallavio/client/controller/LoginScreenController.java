/*
 * Login screen controller built on AccountScreenController, reporting the login screen id. Its
 * back handling clears the forced logout warning, hides the login screen and returns to the
 * previous screen in the flow.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.LoginScreen;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.util.Log;

public class LoginScreenController extends AccountScreenController {
    
    private static final String TAG_LOG = "LoginScreenController";

    public LoginScreenController(Controller controller, LoginScreen screen, NetworkStatus networkStatus) {
        super(controller, screen, networkStatus);
    }

    @Override
    public void initScreen() {
        super.initScreen();
    }

    protected Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LOGIN_SCREEN_ID;
    }

    public LoginScreen getLoginScreen() {
        return (LoginScreen)screen;
    }

    /**
     * Returns true when navigation went through. Any exception while hiding or showing is logged
     * and reported as false, and by then the warning flag has already been cleared.
     */
    public boolean backPressed() {
        // When login is canceled, the forced logout warning is reset
        configuration.setForceLogoutWarning(false);

        Controller.ScreenID previousScreenId = getPreviousScreenInFlow();
        try {
            // Hide the current screen and de-initialize it.
            displayManager.hideScreen(getLoginScreen());
            // UNDEFINED_SCREEN_ID means there is no previous screen, so the login screen is only
            // hidden.
            if (previousScreenId != Controller.ScreenID.UNDEFINED_SCREEN_ID) {
                // Go back to previous screen
                displayManager.showScreen(previousScreenId);
            }
            return true;
        } catch (Exception t) {
            Log.error(TAG_LOG, "Cannot show previous screen: " + previousScreenId);
            return false;
        }
    }

}
