/*
 * A subscription plan as Gson reads it: names, business value, activation flag, message code,
 * price and currency, period, quota, no-limit flag and package list. It implements Serializable so
 * a plan can pass through Java serialization; its fields are strings, boxed numbers, Booleans and
 * a list.
 */
package com.gallavio.sapi.models.subscription;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A subscription plan. messagecode "NA-000" marks the current plan; period "forever" a free one.
 */
public class Plan implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("displayname")
    private String displayname;

    @SerializedName("businessvalue")
    private Integer businessvalue;

    @SerializedName("activateable")
    private Boolean activateable;

    @SerializedName("messagecode")
    private String messagecode;

    /**
     * Boxed, so a plan with no "price" key gives null, which differs from a price of 0.
     */
    @SerializedName("price")
    private Double price;

    @SerializedName("currency")
    private String currency;

    @SerializedName("period")
    private String period;

    @SerializedName("quota")
    private String quota;

    @SerializedName("nolimit")
    private Boolean nolimit;

    @SerializedName("packages")
    private List<String> packages;

    public String getName() {
        return name;
    }

    public String getDisplayname() {
        return displayname;
    }

    public Integer getBusinessvalue() {
        return businessvalue;
    }

    public Boolean getActivateable() {
        return activateable;
    }

    public String getMessagecode() {
        return messagecode;
    }

    public Double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPeriod() {
        return period;
    }

    public String getQuota() {
        return quota;
    }

    /**
     * Turns a missing or false "nolimit" into false, so this never returns null. getActivateable,
     * by contrast, returns the raw Boolean and can be null.
     */
    public Boolean getNolimit() {
        return nolimit != null && nolimit;
    }

    public List<String> getPackages() {
        return packages;
    }
}
