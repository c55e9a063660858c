/*
 * Base activity for single sign-on logout; subclasses end the flow by calling completeLogout,
 * which picks a logout routine from an integer mode in the starting intent. A progress dialog can
 * be shown and hidden around this work.
 */
package com.gallavio.android.activities.sso;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LogoutHandler;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

public abstract class BasicSSOLogoutScreen extends ScreenBasicFragmentActivity implements Screen {

    private static final String TAG_LOG = "BasicSSOLogoutScreen";

    private DisplayManager displayManager;
    private Localization localization;

    private int inProgressDialogId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Controller controller = Controller.getInstance();
        localization = controller.getLocalization();
        displayManager = controller.getDisplayManager();
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.UNDEFINED_SCREEN_ID;
    }

    protected void completeLogout() {
        // Mode 0 logs out from the account settings screen using this activity, 1 handles a
        // disabled user and 2 handles invalid credentials. A missing extra reads as -1 and, like
        // any other value, only logs an error.
        int logoutActivityMode = getIntent().getIntExtra("logout_activity_mode", -1);
        LogoutHandler.InternalLogoutHandler logoutHandler =
                        new LogoutHandler.InternalLogoutHandler(Controller.getInstance(), null);
        switch (logoutActivityMode) {
            case 0:
                logoutHandler.logoutAccountSettingScreen(this);
                break;
            case 1:
                logoutHandler.logoutUserDisabled();
                break;
            case 2:
                logoutHandler.logoutInvalidCredentials();
                break;
            default:
                Log.error(TAG_LOG, () -> "LOGOUT_ACTIVITY_MODE unknown");
        }
    }

    protected void showLoggingOut(boolean showLoggingOut) {
        if(showLoggingOut) {
            // Reuses the login-ongoing text key. Only the latest dialog id is kept, so shows and
            // hides must alternate.
            String message = localization.getLanguage("credential_sso_login_ongoing");
            inProgressDialogId = displayManager.showProgressDialog((Activity) this, message);
        } else {
            displayManager.dismissProgressDialog((Activity) this, inProgressDialogId);
        }
    }
}
