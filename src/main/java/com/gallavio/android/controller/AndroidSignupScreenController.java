/*
 * Android signup screen controller that keeps the base constructor wiring and changes only the SMS
 * permission step.
 */
package com.gallavio.android.controller;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SignupScreenController;
import com.gallavio.client.ui.SignupScreen;
import com.gallavio.domain.signup.CaptchaManager;
import com.gallavio.platform.NetworkStatus;

public class AndroidSignupScreenController extends SignupScreenController {

    public AndroidSignupScreenController(Controller controller, SignupScreen screen, NetworkStatus status, CaptchaManager captchaManager) {
        super(controller, screen,  status, captchaManager);
    }

    @Override
    protected void ensureSmsPermission() {
        // No permission is requested here: the result callback runs at once, so the signup flow
        // goes on as if the request had finished.
        smsPermissionRequestResult();
    }
}
