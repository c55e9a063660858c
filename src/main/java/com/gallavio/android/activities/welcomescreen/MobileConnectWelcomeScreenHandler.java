/*
 * Gives the welcome screen a layout with one login button, whose click opens its dedicated login
 * screen through the display manager.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.view.View;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;
import com.jazz.androidsync.R;

/**
 * The welcome screen handler using native authentication with Mobile Connect.
 */
class MobileConnectWelcomeScreenHandler extends WelcomeScreenHandler {
    public MobileConnectWelcomeScreenHandler(Activity activity) {
        super(R.layout.lay_mobileconnect_welcome_overlay, activity);
    }

    @Override
    public void handleView(View view) {
        View loginButton = view.findViewById(R.id.welcomescreen_mobileconnect_login_button);
        loginButton.setOnClickListener(this::hadleLogin);
    }

    private void hadleLogin(View view) {
        // The display manager comes from the clicked view's application context, and the welcome
        // screen is not hidden here.
        AndroidDisplayManager
                .from(view.getContext().getApplicationContext())
                .showScreen(Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN);
    }
}
