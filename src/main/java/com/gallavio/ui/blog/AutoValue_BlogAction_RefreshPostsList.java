/*
 * Request value with no fields. Any RefreshPostsList equals any other, and every instance hashes
 * to 1.
 */
package com.gallavio.ui.blog;

/**
 * Reloads the list of posts from the start.
 */
final class AutoValue_BlogAction_RefreshPostsList extends BlogAction.RefreshPostsList {

  AutoValue_BlogAction_RefreshPostsList() {
  }

  @Override
  public String toString() {
    return "RefreshPostsList{"
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    return o instanceof BlogAction.RefreshPostsList;
  }

  @Override
  public int hashCode() {
    int h = 1;
    return h;
  }

}
