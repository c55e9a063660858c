/*
 * Request value with no fields. Any two ShareBlog instances are equal, and each hashes to 1.
 */
package com.gallavio.ui.blog;

/**
 * Shares the link of the blog.
 */
final class AutoValue_BlogAction_ShareBlog extends BlogAction.ShareBlog {

  AutoValue_BlogAction_ShareBlog() {
  }

  @Override
  public String toString() {
    return "ShareBlog{"
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    return o instanceof BlogAction.ShareBlog;
  }

  @Override
  public int hashCode() {
    int h = 1;
    return h;
  }

}
