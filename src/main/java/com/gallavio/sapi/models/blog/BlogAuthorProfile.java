/*
 * A read-only author profile that Gson fills from the "authorprofile" key of a blog response.
 * Names and picture URL stay null when the server leaves them out.
 */
package com.gallavio.sapi.models.blog;

import com.google.gson.annotations.SerializedName;

public class BlogAuthorProfile {

    @SerializedName("firstname")
    private String firstName;

    @SerializedName("lastname")
    private String lastName;

    @SerializedName("pictureurl")
    private String pictureUrl;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
