/*
 * Runs in the OkHttp chain and reads the provider on each request, so credentials set later apply
 * to the next call.
 */
package com.gallavio.sapi.interceptor;

import com.gallavio.sapi.client.CredentialsProvider;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the Basic Authorization header held by the CredentialsProvider, when it holds one.
 */
public class BasicAuthenticationInterceptor implements Interceptor {

    private final CredentialsProvider credentialsProvider;

    public BasicAuthenticationInterceptor(CredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String credentials = credentialsProvider.get();
        // A header already on the request wins; with no credentials the request passes through
        // unchanged.
        if (credentials != null && request.header("Authorization") == null) {
            request = request.newBuilder().header("Authorization", credentials).build();
        }
        return chain.proceed(request);
    }
}
