/*
 * Immutable value for the outcome of saving a single blog post: a required status, the saved post
 * when present, and an error when present. The constructor enforces a non-null status. equals and
 * hashCode then depend on it and compare the other two fields with null-tolerant checks.
 */
package com.gallavio.ui.blog;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.sapi.models.blog.BlogPost;

final class AutoValue_BlogResult_SavePostResult extends BlogResult.SavePostResult {

  private final BlogResult.Status status;
  private final BlogPost savedPost;
  private final Throwable error;

  /**
   * Package-private. A missing status fails at construction instead of later in equals or
   * hashCode. The post and error are stored unchecked as the references given.
   */
  AutoValue_BlogResult_SavePostResult(
      BlogResult.Status status,
      @Nullable BlogPost savedPost,
      @Nullable Throwable error) {
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    this.savedPost = savedPost;
    this.error = error;
  }

  @NonNull
  @Override
  public BlogResult.Status status() {
    return status;
  }

  @Nullable
  @Override
  public BlogPost savedPost() {
    return savedPost;
  }

  @Nullable
  @Override
  public Throwable error() {
    return error;
  }

  @Override
  public String toString() {
    return "SavePostResult{"
        + "status=" + status + ", "
        + "savedPost=" + savedPost + ", "
        + "error=" + error
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BlogResult.SavePostResult) {
      BlogResult.SavePostResult that = (BlogResult.SavePostResult) o;
      // Matches any SavePostResult, not only this class. The post is compared by its own equals,
      // and the error by Throwable.equals, which is identity unless overridden.
      return (this.status.equals(that.status()))
           && (this.savedPost == null ? that.savedPost() == null : this.savedPost.equals(that.savedPost()))
           && (this.error == null ? that.error() == null : this.error.equals(that.error()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With both nullable fields null, h reduces to ((1000003 ^ statusHash) × 1000003) × 1000003 in
    // wrapping int arithmetic. A set savedPost XORs its hash in at the middle step.
    int h = 1;
    h *= 1000003;
    h ^= this.status.hashCode();
    h *= 1000003;
    h ^= (savedPost == null) ? 0 : this.savedPost.hashCode();
    h *= 1000003;
    h ^= (error == null) ? 0 : this.error.hashCode();
    return h;
  }

}
