/*
 * A request body with a single "code" field; ExtendedInfo nests it under "accountkit".
 */
package com.gallavio.sapi.models.credential;

import com.google.gson.annotations.SerializedName;

public class AccountKitValidateRequest {

    @SerializedName("code")
    private String code;

    public void setCode(String code) {
        this.code = code;
    }
}
