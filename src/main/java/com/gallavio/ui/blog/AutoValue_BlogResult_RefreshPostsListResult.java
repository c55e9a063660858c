/*
 * Immutable value for a reloaded posts list: nullable posts, a nullable cursor and a nullable
 * error, with no checks. equals and hashCode compare these three fields with null-tolerant tests,
 * so equal contents give equal hashes.
 */
package com.gallavio.ui.blog;

import android.support.annotation.Nullable;

import com.gallavio.sapi.models.blog.BlogPost;

import java.util.List;

final class AutoValue_BlogResult_RefreshPostsListResult extends BlogResult.RefreshPostsListResult {

  private final List<BlogPost> posts;
  private final String cursor;
  private final Throwable error;

  /**
   * Package-private and unchecked. All three arguments are kept by reference, so mutating the
   * passed list afterwards changes what this value reports and how it hashes.
   */
  AutoValue_BlogResult_RefreshPostsListResult(
      @Nullable List<BlogPost> posts,
      @Nullable String cursor,
      @Nullable Throwable error) {
    this.posts = posts;
    this.cursor = cursor;
    this.error = error;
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
  public Throwable error() {
    return error;
  }

  @Override
  public String toString() {
    // Null fields appear as "null" in the text.
    return "RefreshPostsListResult{"
        + "posts=" + posts + ", "
        + "cursor=" + cursor + ", "
        + "error=" + error
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BlogResult.RefreshPostsListResult) {
      BlogResult.RefreshPostsListResult that = (BlogResult.RefreshPostsListResult) o;
      // The comparison goes through the other object's accessors and stops at the first field that
      // differs. Errors compare by Throwable.equals, which is object identity unless a subclass
      // overrides it.
      return (this.posts == null ? that.posts() == null : this.posts.equals(that.posts()))
           && (this.cursor == null ? that.cursor() == null : this.cursor.equals(that.cursor()))
           && (this.error == null ? that.error() == null : this.error.equals(that.error()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Null fields add 0 to the fold. For example, with only a cursor set, h = (1000003 × 1000003 ^
    // cursorHash) × 1000003.
    int h = 1;
    h *= 1000003;
    h ^= (posts == null) ? 0 : this.posts.hashCode();
    h *= 1000003;
    h ^= (cursor == null) ? 0 : this.cursor.hashCode();
    h *= 1000003;
    h ^= (error == null) ? 0 : this.error.hashCode();
    return h;
  }

}
