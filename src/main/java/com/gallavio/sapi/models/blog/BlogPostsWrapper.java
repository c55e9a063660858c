/*
 * Gson target for a "blogposts" list of posts; the list is null when the key is missing.
 */
package com.gallavio.sapi.models.blog;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BlogPostsWrapper {

    @SerializedName("blogposts")
    private List<BlogPost> blogPosts;

    public List<BlogPost> getBlogPosts() {
        return blogPosts;
    }
}
