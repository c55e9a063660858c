/*
 * Wires the default welcome overlay: a signup button that is hidden when mobile signup is off, a
 * login button, and a user-disabled warning when the configuration flags one. Signup either opens
 * an external signup page in a web view or goes to the terms of service. When a web view result
 * comes back OK with a title extra, it is decoded into a username and password that open the login
 * screen. The login and terms paths show the next screen before hiding this one.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AutologoutWarningDisplayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.Base64;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The basic welcome screen handler provides the following actions:
 * <ul>
 * <li>register a new user, if allowed by the configuration;</li>
 * <li>login with the user's credentials;</li>
 * <li>autologin with credentials returned by the signup web view.</li>
 * </ul>
 */
public class BasicWelcomeScreenHandler extends WelcomeScreenHandler {

    private static final String TAG_LOG = BasicWelcomeScreenHandler.class.getSimpleName();

    private final DisplayManager displayManager;
    private final Customization customization;

    public BasicWelcomeScreenHandler(Activity activity) {
        super(R.layout.lay_default_welcome_overlay, activity);
        displayManager = AndroidDisplayManager.from(activity.getApplicationContext());
        customization = new AndroidCustomization(activity.getApplicationContext());
    }

    @Override
    public void handleView(View view) {
        final Controller controller = Controller.getInstance();
        // This local shadows the field of the same name, so the signup button's visibility follows
        // the Controller's customization, not the one built in the constructor.
        final Customization customization = controller.getCustomization();
        final Configuration config = controller.getConfiguration();

        final Button signupButton = (Button) view.findViewById(R.id.welcomescreen_btnsignup);
        signupButton.setOnClickListener(view1 -> {
            signupButtonSelected(view1);
        });
        // The listener is attached before the button is hidden, so it stays in place; GONE also
        // frees the button's layout space.
        if (!customization.getMobileSignupEnabled()) {
            signupButton.setVisibility(View.GONE);
        }

        final Button loginButton = (Button) view.findViewById(R.id.welcomescreen_btnlogin);
        loginButton.setOnClickListener(view1 -> {
            loginButtonSelected(view1);
        });

        // Check if the previous log in was unsuccessful because of a 403 error
        if (config.getUserDisabledDialog()) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Last session encounter an HTTP 403 ERROR, user disabled."
                        + " Forced logout and dialog shown to user.");
            }
            // Show the user disabled warning
            checkUserDisabled();
        }

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are matched by the web view screen id's ordinal, and only an OK result carrying
        // a RESULT_TITLE extra is acted on; anything else is ignored.
        if (requestCode == Controller.ScreenID.WEB_VIEW_SCREEN_ID.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                // signup with title containing auto login black magic string
                if (data.hasExtra("RESULT_TITLE")) {
                    String title = data.getStringExtra("RESULT_TITLE");
                    try {
                        String blackMagicStr = Base64.decode(title, "UTF-8");
                        // Splits at the first colon only, so the password may itself contain
                        // colons: a decoded "user:pa:ss" gives "user" and "pa:ss". With no colon
                        // the array holds one element and no login starts.
                        String[] blackMagic = blackMagicStr.split(":", 2);
                        if (blackMagic != null && blackMagic.length == 2) {
                            performAutoLogin(blackMagic[0], blackMagic[1]);
                        }
                    } catch (Exception e) {
                        // A failed decode is only logged, and the welcome screen stays as it is.
                        Log.error(TAG_LOG, "Failed to parse credentials", e);
                    }
                }
            }
        }
    }

    //------------------------------------------------------------- Private methods

    private void signupButtonSelected(View view) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "signupButtonSelected");
        }
        // The external path hands the page and its callback to a web view opened from this screen,
        // and this screen is not hidden here.
        if (customization.isSignupFromExternalUrlAvailable()) {
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("PARAM_URL", customization.getSignupUrl());
            params.put("PARAM_CALLBACK", customization.getSignupCallback());
            displayManager.showScreenFromParent(Controller.ScreenID.WEB_VIEW_SCREEN_ID,
                    getScreen(), params);
        } else {
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("signup_on_accept", true);
            displayManager.showScreen(Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID, params);
            displayManager.hideScreen(getScreen());
        }
    }

    private void loginButtonSelected(View view) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "loginButtonSelected");
        }
        displayManager.showScreen(Controller.ScreenID.LOGIN_SCREEN_ID);
        displayManager.hideScreen(getScreen());
    }

    private void performAutoLogin(String csn, String password) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "performAutoLogin");
        }
        // The credentials go to the login screen as parameters; this handler does not log in by
        // itself.
        Map<String,Object> params = new HashMap<String, Object>();
        params.put("AUTO_LOGIN_USERNAME", csn);
        params.put("AUTO_LOGIN_PASSWORD", password);
        displayManager.showScreen(Controller.ScreenID.LOGIN_SCREEN_ID, params);
        displayManager.hideScreen(getScreen());
    }

    private void checkUserDisabled() {
        AutologoutWarningDisplayer
                .userDisabled(Controller.getInstance(), getScreen());
    }
}
