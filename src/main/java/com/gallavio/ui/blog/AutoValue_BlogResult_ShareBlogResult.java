/*
 * Immutable value for the outcome of sharing a blog: a required status, a nullable URL string and
 * a nullable error. Only status is checked. equals and hashCode compare all three with
 * null-tolerant tests, and string URLs match by content.
 */
package com.gallavio.ui.blog;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class AutoValue_BlogResult_ShareBlogResult extends BlogResult.ShareBlogResult {

  private final BlogResult.Status status;
  private final String blogUrl;
  private final Throwable error;

  /**
   * A null status throws NullPointerException("Null status"). The URL and error are accepted as
   * given, including both null.
   */
  AutoValue_BlogResult_ShareBlogResult(
      BlogResult.Status status,
      @Nullable String blogUrl,
      @Nullable Throwable error) {
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    this.blogUrl = blogUrl;
    this.error = error;
  }

  @NonNull
  @Override
  public BlogResult.Status status() {
    return status;
  }

  @Nullable
  @Override
  public String blogUrl() {
    return blogUrl;
  }

  @Nullable
  @Override
  public Throwable error() {
    return error;
  }

  @Override
  public String toString() {
    return "ShareBlogResult{"
        + "status=" + status + ", "
        + "blogUrl=" + blogUrl + ", "
        + "error=" + error
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BlogResult.ShareBlogResult) {
      BlogResult.ShareBlogResult that = (BlogResult.ShareBlogResult) o;
      // The URL is compared with String.equals, so two separately built strings with the same
      // characters match. Errors match only if Throwable.equals says so.
      return (this.status.equals(that.status()))
           && (this.blogUrl == null ? that.blogUrl() == null : this.blogUrl.equals(that.blogUrl()))
           && (this.error == null ? that.error() == null : this.error.equals(that.error()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The URL's String.hashCode goes into the middle step of the fold. A null URL adds 0, giving
    // ((1000003 ^ statusHash) × 1000003) × 1000003 before the error is XOR-ed in.
    int h = 1;
    h *= 1000003;
    h ^= this.status.hashCode();
    h *= 1000003;
    h ^= (blogUrl == null) ? 0 : this.blogUrl.hashCode();
    h *= 1000003;
    h ^= (error == null) ? 0 : this.error.hashCode();
    return h;
  }

}
