/*
 * Request value with no fields. equals accepts any LoadAllBlogInfo and hashCode is the constant 1,
 * so every instance is interchangeable with every other.
 */
package com.gallavio.ui.blog;

/**
 * Loads the blog, its first posts and its author.
 */
final class AutoValue_BlogAction_LoadAllBlogInfo extends BlogAction.LoadAllBlogInfo {

  AutoValue_BlogAction_LoadAllBlogInfo() {
  }

  @Override
  public String toString() {
    return "LoadAllBlogInfo{"
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    return o instanceof BlogAction.LoadAllBlogInfo;
  }

  @Override
  public int hashCode() {
    int h = 1;
    return h;
  }

}
