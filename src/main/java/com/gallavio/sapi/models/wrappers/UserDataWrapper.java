/*
 * Gson target for the nested user profile, with generic fields and phones kept apart.
 */
package com.gallavio.sapi.models.wrappers;

import com.gallavio.sapi.models.profile.Device;
import com.gallavio.sapi.models.profile.User;
import com.google.gson.annotations.SerializedName;

/**
 * data of the profile calls: {"user":{"generic":{...},"phones":[...]}}.
 */
public class UserDataWrapper {

    @SerializedName("user")
    private UserData user;

    public UserData getUser() {
        return user;
    }

    public static class UserData {

        @SerializedName("generic")
        private User generic;

        @SerializedName("phones")
        private Device[] phones;

        public User getGenericUserInfo() {
            return generic;
        }

        public Device[] getPhones() {
            // A missing "phones" key gives an empty array instead of null, so callers can loop
            // over the result directly. Each such call makes a new empty array.
            return phones != null ? phones : new Device[0];
        }
    }
}
