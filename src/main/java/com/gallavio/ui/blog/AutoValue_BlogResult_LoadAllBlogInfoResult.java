/*
 * Immutable value describing a full blog load. It holds a required status, a primitive flag for
 * whether the blog exists, and five nullable parts: the blog, its posts, a cursor string, the
 * author profile and an error. Only status is checked at construction. Every other combination is
 * accepted, including blogExists false alongside a non-null blog. toString, equals and hashCode
 * all cover the same seven fields in the same order, so two loads with matching contents are equal
 * and hash alike.
 */
package com.gallavio.ui.blog;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.sapi.models.blog.Blog;
import com.gallavio.sapi.models.blog.BlogAuthorProfile;
import com.gallavio.sapi.models.blog.BlogPost;

import java.util.List;

final class AutoValue_BlogResult_LoadAllBlogInfoResult extends BlogResult.LoadAllBlogInfoResult {

  private final BlogResult.Status status;
  private final boolean blogExists;
  private final Blog blog;
  private final List<BlogPost> posts;
  private final String cursor;
  private final BlogAuthorProfile blogAuthorProfile;
  private final Throwable error;

  /**
   * Package-private constructor. A null status throws NullPointerException with the message "Null
   * status". The boolean cannot be null, so it needs no check. The list, cursor, profile and error
   * are kept as the exact references given, so later changes to the caller's list alter this
   * value's equals and hashCode.
   */
  AutoValue_BlogResult_LoadAllBlogInfoResult(
      BlogResult.Status status,
      boolean blogExists,
      @Nullable Blog blog,
      @Nullable List<BlogPost> posts,
      @Nullable String cursor,
      @Nullable BlogAuthorProfile blogAuthorProfile,
      @Nullable Throwable error) {
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    this.blogExists = blogExists;
    this.blog = blog;
    this.posts = posts;
    this.cursor = cursor;
    this.blogAuthorProfile = blogAuthorProfile;
    this.error = error;
  }

  @NonNull
  @Override
  public BlogResult.Status status() {
    return status;
  }

  @Override
  public boolean blogExists() {
    return blogExists;
  }

  @Nullable
  @Override
  public Blog blog() {
    return blog;
  }

  @Nullable
  @Override
  public List<BlogPost> posts() {
    return posts;
  }

  @Nullable
  @Override
  public String cursor() {
    return cursor;
  }

  @Nullable
  @Override
  public BlogAuthorProfile blogAuthorProfile() {
    return blogAuthorProfile;
  }

  @Nullable
  @Override
  public Throwable error() {
    return error;
  }

  @Override
  public String toString() {
    // Null parts print as the text "null", and the posts list prints through its own toString.
    return "LoadAllBlogInfoResult{"
        + "status=" + status + ", "
        + "blogExists=" + blogExists + ", "
        + "blog=" + blog + ", "
        + "posts=" + posts + ", "
        + "cursor=" + cursor + ", "
        + "blogAuthorProfile=" + blogAuthorProfile + ", "
        + "error=" + error
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BlogResult.LoadAllBlogInfoResult) {
      BlogResult.LoadAllBlogInfoResult that = (BlogResult.LoadAllBlogInfoResult) o;
      // blogExists is a primitive and is compared with ==. Each nullable field matches only when
      // both sides are null or equals returns true. The first mismatch stops the chain.
      return (this.status.equals(that.status()))
           && (this.blogExists == that.blogExists())
           && (this.blog == null ? that.blog() == null : this.blog.equals(that.blog()))
           && (this.posts == null ? that.posts() == null : this.posts.equals(that.posts()))
           && (this.cursor == null ? that.cursor() == null : this.cursor.equals(that.cursor()))
           && (this.blogAuthorProfile == null ? that.blogAuthorProfile() == null : this.blogAuthorProfile.equals(that.blogAuthorProfile()))
           && (this.error == null ? that.error() == null : this.error.equals(that.error()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR fold for each field. The boolean adds 1231 for
    // true and 1237 for false, the values Boolean.hashCode uses. For example, after status, a true
    // flag gives h = ((1000003 ^ statusHash) × 1000003) ^ 1231.
    int h = 1;
    h *= 1000003;
    h ^= this.status.hashCode();
    h *= 1000003;
    h ^= this.blogExists ? 1231 : 1237;
    h *= 1000003;
    h ^= (blog == null) ? 0 : this.blog.hashCode();
    h *= 1000003;
    h ^= (posts == null) ? 0 : this.posts.hashCode();
    h *= 1000003;
    h ^= (cursor == null) ? 0 : this.cursor.hashCode();
    h *= 1000003;
    h ^= (blogAuthorProfile == null) ? 0 : this.blogAuthorProfile.hashCode();
    h *= 1000003;
    h ^= (error == null) ? 0 : this.error.hashCode();
    return h;
  }

}
