/*
 * Builds one Retrofit instance on a client without authentication and hands out service proxies
 * from it, with the same Gson converter and RxJava2 adapter as the authenticated provider.
 */
package com.gallavio.sapi;

import com.gallavio.sapi.models.JSONConverter;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services on a server address, running on a client that sends no authentication.
 */
public class NotAuthenticatedRestProvider {

    private final Retrofit retrofit;

    public NotAuthenticatedRestProvider(String baseUrl, INotAuthenticatedHttpClientProvider httpClientProvider) {
        // RestUrls adds the trailing slash Retrofit requires; the client is taken from the
        // provider once, at construction.
        this.retrofit = new Retrofit.Builder()
                .baseUrl(RestUrls.withTrailingSlash(baseUrl))
                .addConverterFactory(GsonConverterFactory.create(new JSONConverter().getGsonConverter()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClientProvider.getHttpClient())
                .build();
    }

    public <T> T createNotAuthenticatedRestService(Class<T> service) {
        return retrofit.create(service);
    }
}
