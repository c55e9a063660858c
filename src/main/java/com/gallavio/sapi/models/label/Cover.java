package com.gallavio.sapi.models.label;

import com.google.gson.annotations.SerializedName;

/**
 * The cover of a label: an item and, optionally, the boundary shown of it.
 */
public class Cover {

    @SerializedName("coverid")
    private Long coverItemId;

    @SerializedName("boundary")
    private Boundary boundary;

    public Long getCoverItemId() {
        return coverItemId;
    }

    public void setCoverItemId(Long coverItemId) {
        this.coverItemId = coverItemId;
    }

    public Boundary getBoundary() {
        return boundary;
    }

    public void setBoundary(Boundary boundary) {
        this.boundary = boundary;
    }
}
