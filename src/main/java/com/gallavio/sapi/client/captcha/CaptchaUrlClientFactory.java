/*
 * Creates the captcha client from a provider without authentication; each create call returns a
 * new Retrofit proxy whose getCaptcha yields the image URL and token inside the SAPI envelope.
 */
package com.gallavio.sapi.client.captcha;

import com.gallavio.sapi.NotAuthenticatedRestProvider;
import com.gallavio.sapi.models.BaseApiWrapper;
import com.google.gson.annotations.SerializedName;

import io.reactivex.Single;
import retrofit2.http.GET;

/**
 * Makes the client of the signup captcha: the URL of a new captcha image and its token.
 */
public class CaptchaUrlClientFactory {

    /**
     * Gson fills the fields from the url and token JSON keys; there are no setters, so instances
     * are read-only to callers.
     */
    public static class CaptchaWrapper {
        @SerializedName("url")
        private String url;

        @SerializedName("token")
        private String token;

        public String getUrl() {
            return url;
        }

        public String getToken() {
            return token;
        }
    }

    public interface CaptchaUrlClient {
        @GET("/sapi/system/captcha?action=get")
        Single<BaseApiWrapper<CaptchaWrapper>> getCaptcha();
    }

    private final NotAuthenticatedRestProvider restProvider;

    public CaptchaUrlClientFactory(NotAuthenticatedRestProvider restProvider) {
        this.restProvider = restProvider;
    }

    public CaptchaUrlClient create() {
        return restProvider.createNotAuthenticatedRestService(CaptchaUrlClient.class);
    }
}
