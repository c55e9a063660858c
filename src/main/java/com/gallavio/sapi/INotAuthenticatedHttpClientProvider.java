package com.gallavio.sapi;

import okhttp3.OkHttpClient;

/**
 * Supplies an OkHttpClient that sends no authentication.
 */
public interface INotAuthenticatedHttpClientProvider {

    OkHttpClient getHttpClient();
}
