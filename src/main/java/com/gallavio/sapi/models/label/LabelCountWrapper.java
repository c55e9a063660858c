/*
 * Holds the "count" of a label call; it is boxed, so it is null when missing.
 */
package com.gallavio.sapi.models.label;

import com.google.gson.annotations.SerializedName;

public class LabelCountWrapper {

    @SerializedName("count")
    private Integer count;

    public Integer getCount() {
        return count;
    }
}
