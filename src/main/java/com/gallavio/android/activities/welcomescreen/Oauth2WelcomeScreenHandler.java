/*
 * Gives the welcome screen a layout with a single login button that opens the OAuth2 web view
 * screen.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;
import com.jazz.androidsync.R;

public class Oauth2WelcomeScreenHandler extends WelcomeScreenHandler {

    public Oauth2WelcomeScreenHandler(Activity activity) {
        super(R.layout.lay_oauth2_welcome_overlay, activity);
    }

    @Override
    public void handleView(View view) {
        Button loginButton = (Button) view.findViewById(R.id.welcomescreen_oauth2_login_button);
        loginButton.setOnClickListener(this::handleLogin);
    }

    private void handleLogin(View view) {
        // Only shows the web view screen: the welcome screen stays up, and this class does not
        // override handleActivityResult.
        AndroidDisplayManager
                .from(getActivity().getApplicationContext())
                .showScreen(Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID);
    }
}
