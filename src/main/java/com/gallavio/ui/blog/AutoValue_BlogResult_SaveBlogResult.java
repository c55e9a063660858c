/*
 * Immutable value for the outcome of saving a blog: a required status, the saved blog when one is
 * available, and an error. Only status is validated. equals and hashCode compare the three fields
 * with null-tolerant checks.
 */
package com.gallavio.ui.blog;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.sapi.models.blog.Blog;

final class AutoValue_BlogResult_SaveBlogResult extends BlogResult.SaveBlogResult {

  private final BlogResult.Status status;
  private final Blog savedBlog;
  private final Throwable error;

  /**
   * A null status throws NullPointerException("Null status"). This is what lets equals and
   * hashCode call status methods directly. The blog and error may both be null or both be set.
   */
  AutoValue_BlogResult_SaveBlogResult(
      BlogResult.Status status,
      @Nullable Blog savedBlog,
      @Nullable Throwable error) {
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    this.savedBlog = savedBlog;
    this.error = error;
  }

  @NonNull
  @Override
  public BlogResult.Status status() {
    return status;
  }

  @Nullable
  @Override
  public Blog savedBlog() {
    return savedBlog;
  }

  @Nullable
  @Override
  public Throwable error() {
    return error;
  }

  @Override
  public String toString() {
    return "SaveBlogResult{"
        + "status=" + status + ", "
        + "savedBlog=" + savedBlog + ", "
        + "error=" + error
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BlogResult.SaveBlogResult) {
      BlogResult.SaveBlogResult that = (BlogResult.SaveBlogResult) o;
      // Status equality is checked first and is never null-guarded. The blog and error each match
      // when both are null or when equals returns true.
      return (this.status.equals(that.status()))
           && (this.savedBlog == null ? that.savedBlog() == null : this.savedBlog.equals(that.savedBlog()))
           && (this.error == null ? that.error() == null : this.error.equals(that.error()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Fold order is status, then blog, then error, each step multiplying by 1000003 before
    // XOR-ing. A null blog or error adds 0, so h = ((1000003 ^ statusHash) × 1000003 ^ blogHash) ×
    // 1000003 when the error is null.
    int h = 1;
    h *= 1000003;
    h ^= this.status.hashCode();
    h *= 1000003;
    h ^= (savedBlog == null) ? 0 : this.savedBlog.hashCode();
    h *= 1000003;
    h ^= (error == null) ? 0 : this.error.hashCode();
    return h;
  }

}
