/*
 * Read-only phone entry holding a device id and a number. getPhone returns the field Gson fills
 * from "phonenumber".
 */
package com.gallavio.sapi.models.profile;

import com.google.gson.annotations.SerializedName;

/**
 * A phone of the user (data.user.phones[]).
 */
public class Device {

    @SerializedName("deviceid")
    private String deviceid;

    @SerializedName("phonenumber")
    private String phonenumber;

    public String getDeviceid() {
        return deviceid;
    }

    public String getPhone() {
        return phonenumber;
    }
}
