/*
 * Validates social login codes: each public method packs its arguments into a ValidateRequest,
 * wraps it in a BaseApiWrapper with a null second argument, and posts it through a Retrofit
 * service built on a fresh OkHttpClient. Results come back as Singles in the same envelope type.
 */
package com.gallavio.sapi.client;

import com.gallavio.sapi.models.BaseApiWrapper;
import com.gallavio.sapi.models.JSONConverter;
import com.gallavio.sapi.models.credential.ExtendedInfo;
import com.gallavio.sapi.models.credential.ValidateTokens;
import com.google.gson.annotations.SerializedName;

import io.reactivex.Single;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Validates social credentials (Facebook, AccountKit) for OAuth2 tokens. The base URL is the SAPI
 * root, "<server>/sapi/". Sent without authentication.
 */
public class SapiClient {

    /**
     * Gson writes each field under its SerializedName, so deviceId is sent as "deviceid" and
     * extendedInfo as "extendedinfo".
     */
    static class ValidateRequest {
        @SerializedName("code")
        String code;
        @SerializedName("deviceid")
        String deviceId;
        @SerializedName("platform")
        String platform;
        @SerializedName("extendedinfo")
        ExtendedInfo extendedInfo;

        ValidateRequest(String code, String deviceId, String platform, ExtendedInfo extendedInfo) {
            this.code = code;
            this.deviceId = deviceId;
            this.platform = platform;
            this.extendedInfo = extendedInfo;
        }
    }

    interface CredentialSapi {
        /**
         * Without a leading slash the path resolves relative to the base URL: base
         * "<server>/sapi/" posts to "<server>/sapi/credential/facebook?action=validate".
         */
        @POST("credential/facebook?action=validate")
        Single<BaseApiWrapper<ValidateTokens>> validateFacebook(@Body BaseApiWrapper<ValidateRequest> request);

        @POST("credential/accountkit?action=validate")
        Single<BaseApiWrapper<ValidateTokens>> validateAccountKit(@Body BaseApiWrapper<ValidateRequest> request);
    }

    private final CredentialSapi sapiService;

    /**
     * No trailing slash is added here, so sapiUrl must already end in "/" or Retrofit rejects it;
     * the new OkHttpClient shares no connection pool or interceptors with the app's other clients.
     */
    public SapiClient(String sapiUrl) {
        this.sapiService = new Retrofit.Builder()
                .baseUrl(sapiUrl)
                .addConverterFactory(GsonConverterFactory.create(new JSONConverter().getGsonConverter()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(new OkHttpClient())
                .build()
                .create(CredentialSapi.class);
    }

    public Single<BaseApiWrapper<ValidateTokens>> validateFacebook(String code, String deviceId, String platform,
                                                                  ExtendedInfo extendedInfo) {
        return sapiService.validateFacebook(new BaseApiWrapper<>(new ValidateRequest(code, deviceId, platform, extendedInfo), null));
    }

    public Single<BaseApiWrapper<ValidateTokens>> validateAccountKit(String code, String deviceId, String platform) {
        // AccountKit requests carry no extended info, so that field is null.
        return sapiService.validateAccountKit(new BaseApiWrapper<>(new ValidateRequest(code, deviceId, platform, null), null));
    }
}
