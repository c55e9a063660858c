/*
 * Profile fields that Gson reads from JSON, plus a phone number that withPhone can set afterwards.
 */
package com.gallavio.sapi.models.profile;

import com.google.gson.annotations.SerializedName;

/**
 * The generic profile of a user (data.user.generic).
 */
public class User {

    @SerializedName("userid")
    private String userid;

    @SerializedName("firstname")
    private String firstname;

    @SerializedName("lastname")
    private String lastname;

    @SerializedName("useremail")
    private String useremail;

    /**
     * Has no SerializedName, so Gson uses the field name "phone" for this key.
     */
    private String phone;

    public String getUserid() {
        return userid;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getUseremail() {
        return useremail;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Sets the phone on this same object and returns it, so the call can be chained; no copy is
     * made.
     */
    public User withPhone(String phone) {
        this.phone = phone;
        return this;
    }
}
