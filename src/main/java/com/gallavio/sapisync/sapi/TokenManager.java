package com.gallavio.sapisync.sapi;

import okhttp3.Interceptor;

/**
 * Keeps the token a client-based auth scheme (OAuth2 SSO, Firebase) sends in the Authorization
 * header.
 */
public interface TokenManager {

    /**
     * The refresh token can no longer be used: the user must sign in again.
     */
    class RefreshTokenExpired extends Exception {
        public RefreshTokenExpired() {
            super("Refresh token expired");
        }

        public RefreshTokenExpired(String message, Throwable cause) {
            super(message, cause);
        }
    }

    void refreshAndSaveToken(Interceptor.Chain chain) throws RefreshTokenExpired;

    /**
     * The complete value of the Authorization header.
     */
    String retrieveToken();

    void resetCurrentCredentials();
}
