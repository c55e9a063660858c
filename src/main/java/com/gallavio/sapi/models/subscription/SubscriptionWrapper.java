package com.gallavio.sapi.models.subscription;

import com.google.gson.annotations.SerializedName;

/**
 * data of the current subscription call. Error SUB-1002 means the user has none.
 */
public class SubscriptionWrapper {

    @SerializedName("plan")
    private String plan;

    @SerializedName("nextrenewal")
    private String nextRenewal;

    @SerializedName("status")
    private String status;

    public String getPlan() {
        return plan;
    }

    public String getNextRenewal() {
        return nextRenewal;
    }

    public String getStatus() {
        return status;
    }
}
