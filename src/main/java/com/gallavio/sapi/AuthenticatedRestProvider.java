/*
 * Builds one Retrofit instance on the authenticated HTTP client and hands out service proxies from
 * it, so every service shares the same Gson converter, RxJava2 call adapter and signing client.
 */
package com.gallavio.sapi;

import com.gallavio.sapi.models.JSONConverter;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services on the server base address, running on the authenticated SAPI client.
 */
public class AuthenticatedRestProvider implements IAuthenticatedRestProvider {

    private final Retrofit retrofit;

    public AuthenticatedRestProvider(String baseUrl, IAuthenticatedHttpClientProvider httpClientProvider) {
        // Retrofit rejects a base URL without a trailing slash, so one is added; the client is
        // fetched once here, so a client the provider returns later is not used.
        this.retrofit = new Retrofit.Builder()
                .baseUrl(RestUrls.withTrailingSlash(baseUrl))
                .addConverterFactory(GsonConverterFactory.create(new JSONConverter().getGsonConverter()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClientProvider.getHttpClient())
                .build();
    }

    @Override
    public <T> T createAuthenticatedRestService(Class<T> service) {
        // Each call makes a new proxy; request paths starting with "/" replace the path of the
        // base URL.
        return retrofit.create(service);
    }
}
