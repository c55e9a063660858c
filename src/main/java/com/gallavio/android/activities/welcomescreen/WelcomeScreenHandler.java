package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.ui.Screen;

/**
 * Provides the controls of the welcome screen for the configured way of signing in, and handles
 * them.
 */
public abstract class WelcomeScreenHandler {

    private final int layoutResourceId;
    private final Activity activity;

    protected WelcomeScreenHandler(int layoutResourceId, Activity activity) {
        this.layoutResourceId = layoutResourceId;
        this.activity = activity;
    }

    /**
     * Chooses the handler by the authentication type of the customization: 0 basic credentials,
     * 1 OAuth (by its login screen type), 2 Firebase.
     */
    public static WelcomeScreenHandler from(Activity activity) {
        AndroidCustomization customization = AppInitializer.i(activity).getCustomization();
        switch (customization.getAuthTypeDefault()) {
            case 1:
                Customization.OAuthLoginScreenType loginScreenType = customization.getOauthLoginScreenType();
                switch (loginScreenType) {
                    case NATIVE:
                        return new AccountKitWelcomeScreenHandler(activity);
                    case MOBILECONNECT:
                        return new MobileConnectWelcomeScreenHandler(activity);
                    case SSO:
                        return new SSOWelcomeScreenHandler(activity);
                    case WEBVIEW:
                    default:
                        return new Oauth2WelcomeScreenHandler(activity);
                }
            case 2:
                return new FirebaseWelcomeScreenHandler(activity);
            case 0:
            default:
                return new BasicWelcomeScreenHandler(activity);
        }
    }

    /**
     * @return the layout with the handler's controls, shown over the carousel
     */
    public int getLayoutResourceId() {
        return layoutResourceId;
    }

    /**
     * Wires the controls of the inflated layout.
     */
    public abstract void handleView(View view);

    /**
     * Receives the results of the screens the handler opened. Does nothing by default.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected Activity getActivity() {
        return activity;
    }

    protected Screen getScreen() {
        return (Screen) activity;
    }
}
