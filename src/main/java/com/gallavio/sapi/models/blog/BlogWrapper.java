/*
 * Pairs a blog with its author profile under "blog" and "authorprofile". Only the blog has a
 * setter, so an object built in code has a null profile.
 */
package com.gallavio.sapi.models.blog;

import com.google.gson.annotations.SerializedName;

public class BlogWrapper {

    @SerializedName("blog")
    private Blog blog;

    @SerializedName("authorprofile")
    private BlogAuthorProfile authorProfile;

    public Blog getBlog() {
        return blog;
    }

    public void setBlog(Blog blog) {
        this.blog = blog;
    }

    public BlogAuthorProfile getAuthorProfile() {
        return authorProfile;
    }
}
