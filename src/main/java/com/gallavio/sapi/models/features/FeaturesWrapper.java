/*
 * Gson target for the "features" list; the list is null when the key is absent.
 */
package com.gallavio.sapi.models.features;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeaturesWrapper {

    @SerializedName("features")
    private List<Feature> features;

    public List<Feature> getFeatures() {
        return features;
    }
}
