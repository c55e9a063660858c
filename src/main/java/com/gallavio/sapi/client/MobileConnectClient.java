/*
 * Builds a private Retrofit service on the HTTP client and server address it is given, then
 * forwards validate to it and returns the resulting Single unchanged.
 */
package com.gallavio.sapi.client;

import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.JSONConverter;
import com.gallavio.sapi.models.credential.ValidateTokens;

import io.reactivex.Single;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Exchanges the code and state of a Mobile Connect login page for OAuth2 tokens. Sent without
 * authentication.
 */
public class MobileConnectClient implements IMobileConnectClient {

    interface MobileConnectSapi {
        @POST("/sapi/credential/mobileconnect?action=validate")
        Single<BaseApiWrapper<ValidateTokens>> validate(@Query("code") String code, @Query("state") String state);
    }

    private final MobileConnectSapi sapiService;

    public MobileConnectClient(OkHttpClient httpClient, String serverAddress) {
        // The trailing slash is added inline, as RestUrls does, because Retrofit rejects a base
        // URL without it; the absolute request path then replaces any path in the address.
        this.sapiService = new Retrofit.Builder()
                .baseUrl(serverAddress.endsWith("/") ? serverAddress : serverAddress + "/")
                .addConverterFactory(GsonConverterFactory.create(new JSONConverter().getGsonConverter()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient)
                .build()
                .create(MobileConnectSapi.class);
    }

    @Override
    public Single<BaseApiWrapper<ValidateTokens>> validate(String code, String state) {
        // No request is sent until the Single is subscribed, and each subscription sends a new
        // one.
        return sapiService.validate(code, state);
    }
}
