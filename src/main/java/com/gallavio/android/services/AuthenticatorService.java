/*
 * Gives the system account manager an authenticator for the app's account. onCreate builds one
 * Authenticator bound to this service, and onBind returns its binder, which relies on Android
 * running onCreate before any bind. Only addAccount and hasFeatures build a result bundle; the
 * other calls return null or throw UnsupportedOperationException.
 */
package com.gallavio.android.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.gallavio.android.activities.AndroidSplashScreen;

/**
 * The account authenticator of the app's account type. Adding an account opens the app's login;
 * the account itself is added by the app once the user is logged in.
 */
public class AuthenticatorService extends Service {

    /**
     * Set once in onCreate; every bind gets the binder of this same instance.
     */
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        /**
         * The service itself, used as the package context of the login intent.
         */
        private final Context context;

        public Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                                 String authTokenType, String[] requiredFeatures, Bundle options) {
            // The response travels in the intent so the launched screen can report the outcome
            // back to the waiting account manager caller.
            Intent intent = new Intent(context, AndroidSplashScreen.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle result = new Bundle();
            // A result holding KEY_INTENT makes the account manager start that activity instead of
            // treating the account as added.
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                         Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                                   String authTokenType, Bundle options) {
            // Token requests are not served; any caller gets the exception.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                        String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                                  String[] features) {
            Bundle result = new Bundle();
            // Any feature list, even an empty one, is answered with false.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
