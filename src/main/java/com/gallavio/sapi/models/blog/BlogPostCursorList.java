package com.gallavio.sapi.models.blog;

import java.util.List;

/**
 * One page of blog posts and the cursor of the next page (null when none).
 */
public class BlogPostCursorList {

    private final List<BlogPost> blogPosts;
    private final String cursor;

    public BlogPostCursorList(List<BlogPost> blogPosts, String cursor) {
        this.blogPosts = blogPosts;
        this.cursor = cursor;
    }

    public List<BlogPost> getBlogPosts() {
        return blogPosts;
    }

    public String getCursor() {
        return cursor;
    }
}
