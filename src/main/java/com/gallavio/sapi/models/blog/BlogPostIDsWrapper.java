/*
 * Wraps a list of blog post ids under the JSON key "blogposts"; it has a setter and no getter.
 */
package com.gallavio.sapi.models.blog;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BlogPostIDsWrapper {

    @SerializedName("blogposts")
    private List<Long> blogposts;

    public void setBlogposts(List<Long> blogposts) {
        this.blogposts = blogposts;
    }
}
