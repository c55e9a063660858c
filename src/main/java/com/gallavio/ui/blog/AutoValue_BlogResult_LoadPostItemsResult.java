/*
 * Immutable value for a post's media items: a nullable list of items, a nullable error and a
 * primitive loaded flag. Nothing is validated, so a loaded flag of true can sit beside an error.
 * equals and hashCode cover the three fields in the order list, error, flag.
 */
package com.gallavio.ui.blog;

import android.support.annotation.Nullable;

import com.gallavio.sapi.models.media.Item;

import java.util.List;

final class AutoValue_BlogResult_LoadPostItemsResult extends BlogResult.LoadPostItemsResult {

  private final List<Item> postItems;
  private final Throwable error;
  private final boolean loaded;

  /**
   * The parameter order is list, error, flag, and callers must pass them positionally in that
   * order. The list reference is stored as given.
   */
  AutoValue_BlogResult_LoadPostItemsResult(
      @Nullable List<Item> postItems,
      @Nullable Throwable error,
      boolean loaded) {
    this.postItems = postItems;
    this.error = error;
    this.loaded = loaded;
  }

  @Nullable
  @Override
  public List<Item> postItems() {
    return postItems;
  }

  @Nullable
  @Override
  public Throwable error() {
    return error;
  }

  @Override
  public boolean loaded() {
    return loaded;
  }

  @Override
  public String toString() {
    return "LoadPostItemsResult{"
        + "postItems=" + postItems + ", "
        + "error=" + error + ", "
        + "loaded=" + loaded
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BlogResult.LoadPostItemsResult) {
      BlogResult.LoadPostItemsResult that = (BlogResult.LoadPostItemsResult) o;
      // The flag is compared last with ==. The two nullable fields match when both are null or
      // when equals returns true.
      return (this.postItems == null ? that.postItems() == null : this.postItems.equals(that.postItems()))
           && (this.error == null ? that.error() == null : this.error.equals(that.error()))
           && (this.loaded == that.loaded());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The flag is folded last. It XORs 1231 for true or 1237 for false after the final multiply,
    // so two results that differ only in loaded always hash differently.
    int h = 1;
    h *= 1000003;
    h ^= (postItems == null) ? 0 : this.postItems.hashCode();
    h *= 1000003;
    h ^= (error == null) ? 0 : this.error.hashCode();
    h *= 1000003;
    h ^= this.loaded ? 1231 : 1237;
    return h;
  }

}
