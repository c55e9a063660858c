package com.gallavio.sapi;

import okhttp3.OkHttpClient;

/**
 * Supplies the OkHttpClient that signs SAPI calls (auth interceptor, session cookies).
 */
public interface IAuthenticatedHttpClientProvider {

    OkHttpClient getHttpClient();
}
