package com.gallavio.client.ui;

public interface ServiceAuthenticatorScreen extends Screen {

    /**
     * Told the outcome of the authentication done in the screen's web view.
     */
    interface WebAuthenticationListener {

        void onAuthComplete();

        void onAuthError();
    }

    void setAuthResultAndClose(boolean successful);
}
