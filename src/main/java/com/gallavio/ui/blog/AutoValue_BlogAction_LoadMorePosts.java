/*
 * Request value carrying one non-null cursor string. Two requests are equal exactly when their
 * cursors are equal strings, and the hash derives from the cursor alone.
 */
package com.gallavio.ui.blog;

/**
 * Loads the posts after the saved cursor.
 */
final class AutoValue_BlogAction_LoadMorePosts extends BlogAction.LoadMorePosts {

  private final String cursor;

  AutoValue_BlogAction_LoadMorePosts(
      String cursor) {
    // Only null is rejected here; the content of the string is not checked.
    if (cursor == null) {
      throw new NullPointerException("Null cursor");
    }
    this.cursor = cursor;
  }

  @Override
  public String cursor() {
    return cursor;
  }

  @Override
  public String toString() {
    return "LoadMorePosts{"
        + "cursor=" + cursor
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BlogAction.LoadMorePosts) {
      BlogAction.LoadMorePosts that = (BlogAction.LoadMorePosts) o;
      return (this.cursor.equals(that.cursor()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // For example, a cursor whose hashCode is 5 gives 1 × 1000003 = 1000003, then 1000003 ^ 5 =
    // 1000006.
    h *= 1000003;
    h ^= this.cursor.hashCode();
    return h;
  }

}
