/*
 * Signs SAPI requests made with basic credentials. The Authorization header is added only to login
 * requests that lack one, and only when both username and password are non-empty, using OkHttp's
 * Basic scheme. Other requests carry only the validation key that the base class appends.
 * removeAuthenticationHeader strips the header so a retried request starts unsigned, and a 401
 * adds nothing to the log here.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import okhttp3.Credentials;
import okhttp3.Request;

public class BasicAuthenticatorInterceptor extends AuthenticatorInterceptor {

    private static final String TAG_LOG = BasicAuthenticatorInterceptor.class.getSimpleName();

    @Override
    protected Request removeAuthenticationHeader(Request request) {
        return request.newBuilder().removeHeader(AUTHORIZATION_TOKEN_NAME).build();
    }

    /**
     * Credentials are re-read from the global configuration on each call, so a changed username or
     * password applies to the next login without rebuilding the client.
     */
    @Override
    public Request addAuthenticationHeader(Request request) {
        Request modifiedRequest = request;

        Configuration configuration = Controller.getInstance().getConfiguration();
        CredentialsProvider credentialsProvider = configuration.getCredentialsProvider();
        if ((credentialsProvider != null) &&
            credentialsProvider.isBasicCredentials() &&
            isSapiLogin(request) &&
            !isHeaderExists(request, AUTHORIZATION_TOKEN_NAME)) {
            // add auth header only if login request and the header is not present.

            BasicCredentials basicCredentials = credentialsProvider.getBasicCredentials();
            String username = basicCredentials.getUsername();
            String password = basicCredentials.getPassword();
            if (!StringUtil.isNullOrEmpty(username) && !StringUtil.isNullOrEmpty(password)) {
                String authHeader = Credentials.basic(username, password);
                modifiedRequest = request.newBuilder()
                                         .header(AUTHORIZATION_TOKEN_NAME, authHeader)
                                         .build();

                Log.trace(TAG_LOG, () -> "BasicAuthenticatorInterceptor: added auth header");

            }
        }

        return modifiedRequest;
    }

    @Override
    protected void logInfoForUnauthorizedError(Request request) {

    }


}
