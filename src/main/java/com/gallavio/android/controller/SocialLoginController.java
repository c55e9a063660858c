package com.gallavio.android.controller;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

/**
 * Base of the social credential logins: keeps the screen the flow runs on and shows the logging in
 * progress over it while the server validates the credential.
 */
public abstract class SocialLoginController {

    private static final String TAG_LOG = SocialLoginController.class.getSimpleName();

    protected final Screen screen;

    private int loggingInDialogId = -1;

    public SocialLoginController(Screen screen) {
        this.screen = screen;
    }

    /**
     * Only the id of the latest dialog is kept; hiding dismisses that one.
     */
    protected void showLoggingIn(boolean showLoggingIn) {
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        if (showLoggingIn) {
            String message = Controller.getInstance().getLocalization().getLanguage("logging_in_message");
            loggingInDialogId = displayManager.showProgressDialog(screen, message);
        } else if (loggingInDialogId != -1) {
            displayManager.dismissProgressDialog(screen, loggingInDialogId);
            loggingInDialogId = -1;
        }
    }

    /**
     * A transport or stream error of the flow: the social credential error alert is shown.
     */
    protected void onFlowError(Throwable t) {
        Localization localization = Controller.getInstance().getLocalization();
        String message = localization.getLanguage("social_credential_flow_error_message");
        String title = localization.getLanguage("social_credential_flow_error_title");
        String okBtn = localization.getLanguage("social_credential_flow_error_ok_button");
        PlatformFactory.getDialogManager().showAlertDialog(screen, title, message, okBtn);
        Log.error(TAG_LOG, "error in social_credential flow ", t);
    }
}
