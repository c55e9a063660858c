/*
 * Builds a Retrofit implementation of SapiService on top of an OkHttp client. A non-blank base URL
 * must be set with withBaseUrl before create is called. A credentials provider is optional; when
 * one is set, a basic-authentication interceptor is added to the client. Bodies are converted with
 * the Gson instance from JSONConverter, and an RxJava 2 call adapter is registered alongside
 * Retrofit's plain Call. Each create call builds a new client and service from the current field
 * values.
 */
package com.gallavio.sapi;

import com.gallavio.sapi.client.CredentialsProvider;
import com.gallavio.sapi.interceptor.BasicAuthenticationInterceptor;
import com.gallavio.sapi.models.JSONConverter;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class SapiRESTServiceFactory {

    private String baseUrl;
    private CredentialsProvider credentialsProvider;


    public SapiService create() throws IllegalStateException {

        // baseUrl can only be null here if withBaseUrl was never called, because that method
        // rejects blank input.
        if (baseUrl == null) {
            throw new IllegalStateException("No base url provided. Use withBaseUrl() before calling create()");
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // With no provider, no authentication interceptor is added and requests go out without it.
        if(credentialsProvider != null) {
            builder.addInterceptor(new BasicAuthenticationInterceptor(credentialsProvider));
        }

        // Gives write and read timeouts of 100 seconds and a connect timeout of 200 seconds.
        final int TIMEOUT = 100;
        builder.writeTimeout(TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(TIMEOUT, TimeUnit.SECONDS);
        builder.connectTimeout( 2 * TIMEOUT, TimeUnit.SECONDS);

        // Create a GsonConverterFactory with the defined gson object
        Gson gson = new JSONConverter().getGsonConverter();

        GsonConverterFactory gsonFactory = GsonConverterFactory.create(gson);

        // Retrofit's baseUrl throws IllegalArgumentException for a string it cannot parse as an
        // HTTP URL, so a non-blank but malformed value fails here rather than in withBaseUrl.
        Retrofit retrofit = new Retrofit.Builder()
          .baseUrl(baseUrl)
          .addConverterFactory(gsonFactory)
          .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
          .client(builder.build())
          .build();

        return retrofit.create(SapiService.class);
    }

    public SapiRESTServiceFactory withBaseUrl(String baseUrl) throws IllegalArgumentException {

        if(StringUtils.isBlank(baseUrl)) {
            throw new IllegalArgumentException("baseUrl can not be blank");
        }

        this.baseUrl = baseUrl;
        return this;
    }

    /**
     * Accepts null, which removes a provider set earlier so that create adds no interceptor.
     */
    public SapiRESTServiceFactory withCredentialsProvider(CredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
        return this;
    }
}
