/*
 * Immutable value for a page of additional posts: the posts, a cursor string and an error, all
 * nullable and none checked. An instance with every field null is therefore valid. equals and
 * hashCode treat two nulls as matching and otherwise defer to each field's own equals and
 * hashCode.
 */
package com.gallavio.ui.blog;

import android.support.annotation.Nullable;

import com.gallavio.sapi.models.blog.BlogPost;

import java.util.List;

final class AutoValue_BlogResult_LoadMorePostResult extends BlogResult.LoadMorePostResult {

  private final List<BlogPost> posts;
  private final String cursor;
  private final Throwable error;

  /**
   * Package-private with no validation. Every argument is stored as the reference given, so the
   * list is shared with the caller.
   */
  AutoValue_BlogResult_LoadMorePostResult(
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
    return "LoadMorePostResult{"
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
    if (o instanceof BlogResult.LoadMorePostResult) {
      BlogResult.LoadMorePostResult that = (BlogResult.LoadMorePostResult) o;
      // Matches any LoadMorePostResult through its accessors. The error only matches an equal
      // Throwable, which for plain exceptions means the same object.
      return (this.posts == null ? that.posts() == null : this.posts.equals(that.posts()))
           && (this.cursor == null ? that.cursor() == null : this.cursor.equals(that.cursor()))
           && (this.error == null ? that.error() == null : this.error.equals(that.error()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With all three fields null, each XOR adds 0, leaving h as 1000003 multiplied by itself three
    // times, wrapped to int. Swapping which field is null changes the result, because each field's
    // position sets how many multiplications follow it.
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
