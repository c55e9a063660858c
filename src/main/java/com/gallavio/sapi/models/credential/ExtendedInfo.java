package com.gallavio.sapi.models.credential;

import com.google.gson.annotations.SerializedName;

/**
 * Second step of a Facebook validation: the AccountKit code and the session the server gave in
 * the CRD-1002 error.
 */
public class ExtendedInfo {

    @SerializedName("accountkit")
    private AccountKitValidateRequest accountkit;

    @SerializedName("sessionid")
    private String sessionid;

    public void setAccountkit(AccountKitValidateRequest accountkit) {
        this.accountkit = accountkit;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }
}
