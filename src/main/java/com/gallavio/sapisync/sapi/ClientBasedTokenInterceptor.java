/*
 * Builds on AuthenticatorInterceptor: super.intercept sends the request, and this class supplies
 * the header hooks from TokenManager and adds one token refresh on top when that call fails with
 * NotAuthorizedCallException.
 */
package com.gallavio.sapisync.sapi;

import android.support.annotation.NonNull;

import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.util.Log;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Auth interceptor for schemes whose token is made on the client (OAuth2 SSO, Firebase): the
 * TokenManager's token goes in the Authorization header of every request, and a 401 that the
 * re-login could not fix refreshes the token and retries once more.
 */
public class ClientBasedTokenInterceptor extends AuthenticatorInterceptor {

    private static final String TAG_LOG = ClientBasedTokenInterceptor.class.getSimpleName();

    private final TokenManager tokenManager;

    public ClientBasedTokenInterceptor(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        try {
            return super.intercept(chain);
        } catch (NotAuthorizedCallException e) {
            // A disabled user is not retried, since a new token would not change the outcome.
            if (e.getReason() == NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER) {
                throw e;
            }
            Log.info(TAG_LOG, () -> "Refreshing the token after a 401");
            try {
                // If the token cannot be refreshed, the stored credentials are reset and the
                // original 401 is thrown.
                tokenManager.refreshAndSaveToken(chain);
            } catch (TokenManager.RefreshTokenExpired rte) {
                Log.error(TAG_LOG, () -> "Token cannot be refreshed", rte);
                tokenManager.resetCurrentCredentials();
                throw e;
            }
            // Second and last attempt: a further NotAuthorizedCallException reaches the caller, so
            // each request is refreshed at most once.
            return super.intercept(chain);
        }
    }

    @Override
    protected Request addAuthenticationHeader(Request request) {
        // A request that already has the header is sent unchanged, so a token set by the caller is
        // not overwritten.
        if (isHeaderExists(request, AUTHORIZATION_TOKEN_NAME)) {
            return request;
        }
        String token = tokenManager.retrieveToken();
        // Without a token the request goes out without the header.
        if (token == null) {
            return request;
        }
        return request.newBuilder().header(AUTHORIZATION_TOKEN_NAME, token).build();
    }

    @Override
    protected Request removeAuthenticationHeader(Request request) {
        // Drops the header so that a later addAuthenticationHeader can set a fresh token.
        return request.newBuilder().removeHeader(AUTHORIZATION_TOKEN_NAME).build();
    }

    @Override
    protected void logInfoForUnauthorizedError(Request request) {
        Log.info(TAG_LOG, () -> "Unauthorized with a client based token");
    }
}
