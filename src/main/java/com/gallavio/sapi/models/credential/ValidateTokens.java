package com.gallavio.sapi.models.credential;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth2 tokens given by a social or Mobile Connect validation, in the keys OAuth2 credentials
 * read.
 */
public class ValidateTokens {

    @SerializedName("accesstoken")
    private String accessToken;

    @SerializedName("refreshtoken")
    private String refreshToken;

    @SerializedName("expiresin")
    private String expiresIn;

    @SerializedName("msisdn")
    private String msisdn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getMsisdn() {
        return msisdn;
    }
}
