/*
 * A feature the server reports for the user: its status, the packages it belongs to, and whether
 * the user may turn it off. Gson maps the status string to the enum through the SerializedName on
 * each constant. A string that matches no constant leaves status null, so callers must handle a
 * null status.
 */
package com.gallavio.sapi.models.features;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A user feature toggle from GET /sapi/features.
 */
public class Feature {

    public enum Status {
        @SerializedName("ACTIVE") ACTIVE,
        @SerializedName("ACTIVATABLE") ACTIVATABLE,
        @SerializedName("ACTIVATING") ACTIVATING,
        @SerializedName("NOTACTIVATABLE") NOTACTIVATABLE
    }

    @SerializedName("name")
    private String name;

    @SerializedName("status")
    private Status status;

    @SerializedName("packages")
    private List<String> packages;

    @SerializedName("deactivatable")
    private Boolean deactivatable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<String> getPackages() {
        return packages;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    /**
     * A missing "deactivatable" key counts as false, so callers never see null here.
     */
    public boolean isDeactivatableByUser() {
        return deactivatable != null && deactivatable;
    }
}
