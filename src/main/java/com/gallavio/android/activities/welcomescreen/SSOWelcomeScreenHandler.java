/*
 * Gives the welcome screen a layout with an SSO login button, whose click opens the SSO login
 * screen and hides this one.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.DisplayManager;
import com.jazz.androidsync.R;

public class SSOWelcomeScreenHandler extends WelcomeScreenHandler {

    public SSOWelcomeScreenHandler(Activity activity) {
        super(R.layout.lay_sso_welcome_overlay, activity);
    }

    @Override
    public void handleView(View view) {
        Button loginButton = (Button) view.findViewById(R.id.welcomescreen_sso_login_button);
        // If the layout has no such button, nothing is bound and the overlay offers no login
        // action.
        if (loginButton != null) {
            loginButton.setOnClickListener(this::handleLogin);
        }
    }

    private void handleLogin(View view) {
        final DisplayManager displayManager = AndroidDisplayManager.from(getActivity().getApplicationContext());
        displayManager.showScreen(Controller.ScreenID.SSO_LOGIN_SCREEN_ID);
        // This screen is hidden only after the login screen is shown, both through the same
        // display manager.
        displayManager.hideScreen(getScreen());
    }
}
