/*
 * Holds one post under the key "blogposts", the same key BlogPostsWrapper uses for a list; here it
 * maps to a single object.
 */
package com.gallavio.sapi.models.blog;

import com.google.gson.annotations.SerializedName;

public class SingleBlogPostWrapper {

    @SerializedName("blogposts")
    private BlogPost blogposts;

    public BlogPost getBlogPost() {
        return blogposts;
    }

    public void setBlogposts(BlogPost blogposts) {
        this.blogposts = blogposts;
    }
}
