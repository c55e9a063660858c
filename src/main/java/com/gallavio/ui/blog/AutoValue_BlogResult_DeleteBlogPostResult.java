/*
 * Immutable value carrying the outcome of deleting blog posts: a required status, plus an optional
 * list of posts and an optional error. The constructor rejects a null status. equals and hashCode
 * compare field by field and tolerate nulls, so two results with the same contents count as equal.
 */
package com.gallavio.ui.blog;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.sapi.models.blog.BlogPost;

import java.util.List;

final class AutoValue_BlogResult_DeleteBlogPostResult extends BlogResult.DeleteBlogPostResult {

  private final BlogResult.Status status;
  private final List<BlogPost> blogPosts;
  private final Throwable error;

  /**
   * Package-private. Because of the status check, equals and hashCode can dereference status
   * without their own null test. The list and error are stored as the very references passed in.
   */
  AutoValue_BlogResult_DeleteBlogPostResult(
      BlogResult.Status status,
      @Nullable List<BlogPost> blogPosts,
      @Nullable Throwable error) {
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    this.blogPosts = blogPosts;
    this.error = error;
  }

  @NonNull
  @Override
  public BlogResult.Status status() {
    return status;
  }

  @Nullable
  @Override
  public List<BlogPost> blogPosts() {
    return blogPosts;
  }

  @Nullable
  @Override
  public Throwable error() {
    return error;
  }

  @Override
  public String toString() {
    return "DeleteBlogPostResult{"
        + "status=" + status + ", "
        + "blogPosts=" + blogPosts + ", "
        + "error=" + error
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BlogResult.DeleteBlogPostResult) {
      BlogResult.DeleteBlogPostResult that = (BlogResult.DeleteBlogPostResult) o;
      // Reads the other side through its accessors, so any implementation of the abstract type can
      // match, not just this class. The error is compared with Throwable.equals, which is identity
      // unless overridden.
      return (this.status.equals(that.status()))
           && (this.blogPosts == null ? that.blogPosts() == null : this.blogPosts.equals(that.blogPosts()))
           && (this.error == null ? that.error() == null : this.error.equals(that.error()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and then XOR-ing its hash, with a null
    // field adding 0. With both nullable fields null, h is ((1000003 ^ statusHash) × 1000003) ×
    // 1000003, wrapping on int overflow.
    int h = 1;
    h *= 1000003;
    h ^= this.status.hashCode();
    h *= 1000003;
    h ^= (blogPosts == null) ? 0 : this.blogPosts.hashCode();
    h *= 1000003;
    h ^= (error == null) ? 0 : this.error.hashCode();
    return h;
  }

}
