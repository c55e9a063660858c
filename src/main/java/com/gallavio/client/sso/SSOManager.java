/*
 * Loads the login activity, logout activity and OAuth2 authenticator classes by reflection, using
 * class names stored in string resources. It also reads the JSON credentials extra from the login
 * result intent. getNewInstance builds it on the application context taken from the platform
 * environment.
 */
package com.gallavio.client.sso;

import android.content.Context;
import android.content.Intent;

import com.gallavio.platform.PlatformEnvironment;
import com.gallavio.platform.PlatformEnvironmentImpl;
import com.gallavio.sapisync.sapi.OAuth2Authenticator;
import com.jazz.androidsync.R;

/**
 * Single sign-on: the login and logout screens and the token authenticator are classes that the
 * app's resources name.
 */
public class SSOManager {

    /**
     * The extra under which the SSO login screen returns the OAuth2 credentials, as JSON.
     */
    public static final String EXTRA_SSO_OAUTH_CREDENTIALS = "SSO_OAUTH_CREDENTIALS";

    private final Context context;

    public static SSOManager getNewInstance() {
        // Casts the platform environment to its implementation class; any other implementation
        // throws ClassCastException.
        return new SSOManager(((PlatformEnvironmentImpl) PlatformEnvironment.getInstance()).getAppContext());
    }

    protected SSOManager(Context context) {
        this.context = context;
    }

    /**
     * The intent is built on the caller's context, while the stored context is used only to read
     * the class name.
     */
    public Intent getIntentForLogin(Context context) throws ClassNotFoundException {
        return new Intent(context, getClass(R.string.sso_login_activity_full_name));
    }

    public String getJsonCredentials(Intent intent) {
        // Returns null when the login result carries no such extra.
        return intent.getStringExtra(EXTRA_SSO_OAUTH_CREDENTIALS);
    }

    public Class getLogoutActivityClass() throws ClassNotFoundException {
        return getClass(R.string.sso_logout_activity_full_name);
    }

    @SuppressWarnings("unchecked")
    public Class<? extends OAuth2Authenticator> getOAuth2AuthenticatorClass() throws ClassNotFoundException {
        // Because of erasure the cast is not checked at runtime, so only the resource value
        // ensures that the class is an OAuth2Authenticator.
        return (Class<? extends OAuth2Authenticator>) getClass(R.string.sso_oauth2_authenticator_full_name);
    }

    private Class getClass(int classNameResId) throws ClassNotFoundException {
        // Throws ClassNotFoundException when the resource string names no loadable class.
        return Class.forName(context.getString(classNameResId));
    }
}
