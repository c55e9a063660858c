/*
 * Android variant of the OAuth2 screen controller. Its only change is to build an
 * AndroidAuthenticationController, passing the web view screen in two argument positions, the
 * controller and the stored Android context.
 */
package com.gallavio.android.controller;

import android.content.Context;

import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.client.ui.OAuth2WebViewScreen;

public class AndroidOAuth2ScreenController extends OAuth2ScreenController {

    /**
     * Kept as passed in, without converting it to the application context.
     */
    private Context appContext;

    public AndroidOAuth2ScreenController(OAuth2WebViewScreen oauth2WebViewScreen,
                                         Controller controller,
                                         Context appContext) {
        super(oauth2WebViewScreen, controller);
        this.appContext = appContext;
    }

    @Override
    protected AuthenticationController createAuthenticationController() {
        return new AndroidAuthenticationController(oauth2WebViewScreen, controller, oauth2WebViewScreen, appContext);
    }
}
