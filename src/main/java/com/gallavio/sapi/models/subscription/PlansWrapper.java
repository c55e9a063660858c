/*
 * Gson target for the "plans" list; it is null, not empty, when the key is missing.
 */
package com.gallavio.sapi.models.subscription;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlansWrapper {

    @SerializedName("plans")
    private List<Plan> plans;

    public List<Plan> getPlans() {
        return plans;
    }
}
