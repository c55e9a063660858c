/*
 * Immutable holder joining a blog, its author profile and a page of its posts, where any of the
 * three may be null.
 */
package com.gallavio.domain.blog.entity;

import android.support.annotation.Nullable;

import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.sapi.models.blog.BlogAuthorProfile;
import com.gallavio.sapi.models.blog.BlogPostCursorList;

public class BlogEntity {

    /**
     * Shared instance whose three parts are all null.
     */
    public static BlogEntity blogNotPresent = BlogEntity.create(null, null, null);

    @Nullable
    private Blog blog;
    @Nullable private BlogAuthorProfile authorProfile;
    @Nullable private BlogPostCursorList blogPost;


    /**
     * This is the only way to build an instance, since the constructor is private, and the
     * arguments are stored without checks.
     */
    public static BlogEntity create(Blog blog, BlogAuthorProfile blogAuthorProfile, BlogPostCursorList blogPost) {
        return new BlogEntity(blog, blogAuthorProfile, blogPost);
    }

    private BlogEntity(@Nullable Blog blog, @Nullable BlogAuthorProfile blogAuthorProfile,
                       @Nullable BlogPostCursorList blogPost) {
        this.blog = blog;
        this.authorProfile = blogAuthorProfile;
        this.blogPost = blogPost;
    }

    @Nullable
    public Blog getBlog() { return blog; }

    @Nullable
    public BlogAuthorProfile getAuthorProfile() { return authorProfile; }

    @Nullable
    public BlogPostCursorList getBlogPost() { return blogPost; }
}
