/*
 * Holds one immutable snapshot of the blog-post detail screen state and the builder that produces
 * it. The fragment's render method reads these values: whether a save is running, any error, the
 * saved post, the loaded media items, and whether the delete message should be shown. A new state
 * is made by calling newBuilder on an existing one, changing some properties and calling build.
 * Equality and hashing cover all five values, so two states with the same contents compare equal.
 */
package com.gallavio.ui.blog.detailpost;

import android.support.annotation.Nullable;

import com.gallavio.sapi.models.blog.BlogPost;
import com.gallavio.sapi.models.media.Item;

import java.util.List;

final class AutoValue_DetailBlogPostViewState extends DetailBlogPostViewState {

  private final BlogPost currentBlogPost;

  private final boolean saveInProgress;

  private final Throwable error;

  private final List<Item> postItems;

  private final boolean showDeletePostMessage;

  /**
   * Private, so instances only come from Builder.build, which has already checked that both
   * boolean flags were set. The three object fields may be null.
   */
  private AutoValue_DetailBlogPostViewState(
      @Nullable BlogPost currentBlogPost,
      boolean saveInProgress,
      @Nullable Throwable error,
      @Nullable List<Item> postItems,
      boolean showDeletePostMessage) {
    this.currentBlogPost = currentBlogPost;
    this.saveInProgress = saveInProgress;
    this.error = error;
    this.postItems = postItems;
    this.showDeletePostMessage = showDeletePostMessage;
  }

  @Nullable
  @Override
  public BlogPost currentBlogPost() {
    return currentBlogPost;
  }

  @Override
  public boolean saveInProgress() {
    return saveInProgress;
  }

  @Nullable
  @Override
  public Throwable error() {
    return error;
  }

  @Nullable
  @Override
  public List<Item> postItems() {
    return postItems;
  }

  @Override
  public boolean showDeletePostMessage() {
    return showDeletePostMessage;
  }

  @Override
  public String toString() {
    return "DetailBlogPostViewState{"
         + "currentBlogPost=" + currentBlogPost + ", "
         + "saveInProgress=" + saveInProgress + ", "
         + "error=" + error + ", "
         + "postItems=" + postItems + ", "
         + "showDeletePostMessage=" + showDeletePostMessage
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DetailBlogPostViewState) {
      DetailBlogPostViewState that = (DetailBlogPostViewState) o;
      // Compares through the accessors of any DetailBlogPostViewState rather than only this class.
      // Each nullable field matches when both sides are null or when equals holds.
      return ((this.currentBlogPost == null) ? (that.currentBlogPost() == null) : this.currentBlogPost.equals(that.currentBlogPost()))
           && (this.saveInProgress == that.saveInProgress())
           && ((this.error == null) ? (that.error() == null) : this.error.equals(that.error()))
           && ((this.postItems == null) ? (that.postItems() == null) : this.postItems.equals(that.postItems()))
           && (this.showDeletePostMessage == that.showDeletePostMessage());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each field into the hash with the multiplier 1000003. Booleans contribute 1231 or
    // 1237, the same values Boolean.hashCode uses, and null fields contribute 0. This keeps
    // hashCode consistent with equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (currentBlogPost == null) ? 0 : currentBlogPost.hashCode();
    h$ *= 1000003;
    h$ ^= saveInProgress ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (error == null) ? 0 : error.hashCode();
    h$ *= 1000003;
    h$ ^= (postItems == null) ? 0 : postItems.hashCode();
    h$ *= 1000003;
    h$ ^= showDeletePostMessage ? 1231 : 1237;
    return h$;
  }

  @Override
  public DetailBlogPostViewState.Builder newBuilder() {
    // Copies all five current values into a fresh builder, so a caller can change one property and
    // build the next state without repeating the others.
    return new AutoValue_DetailBlogPostViewState.Builder(this);
  }

  static final class Builder extends DetailBlogPostViewState.Builder {
    private BlogPost currentBlogPost;
    /**
     * The two flags are boxed so that null can mean "not set yet", which build detects.
     */
    private Boolean saveInProgress;
    private Throwable error;
    private List<Item> postItems;
    private Boolean showDeletePostMessage;

    Builder() {
    }

    /**
     * Autoboxing the primitive accessors means a builder copied from a state always has both
     * required flags set.
     */
    Builder(DetailBlogPostViewState source) {
      this.currentBlogPost = source.currentBlogPost();
      this.saveInProgress = source.saveInProgress();
      this.error = source.error();
      this.postItems = source.postItems();
      this.showDeletePostMessage = source.showDeletePostMessage();
    }

    @Override
    public DetailBlogPostViewState.Builder currentBlogPost(@Nullable BlogPost currentBlogPost) {
      this.currentBlogPost = currentBlogPost;
      return this;
    }

    @Override
    public DetailBlogPostViewState.Builder saveInProgress(boolean saveInProgress) {
      this.saveInProgress = saveInProgress;
      return this;
    }

    @Override
    public DetailBlogPostViewState.Builder error(@Nullable Throwable error) {
      this.error = error;
      return this;
    }

    @Override
    public DetailBlogPostViewState.Builder postItems(@Nullable List<Item> postItems) {
      this.postItems = postItems;
      return this;
    }

    @Override
    public DetailBlogPostViewState.Builder showDeletePostMessage(boolean showDeletePostMessage) {
      this.showDeletePostMessage = showDeletePostMessage;
      return this;
    }

    @Override
    public DetailBlogPostViewState build() {
      // Collects the name of each required flag left unset. For example, with neither flag set the
      // exception text is "Missing required properties: saveInProgress showDeletePostMessage". The
      // nullable properties may stay null.
      String missing = "";
      if (this.saveInProgress == null) {
        missing += " saveInProgress";
      }
      if (this.showDeletePostMessage == null) {
        missing += " showDeletePostMessage";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Unboxing here cannot hit null, because the check above has already returned or thrown.
      return new AutoValue_DetailBlogPostViewState(
          this.currentBlogPost,
          this.saveInProgress,
          this.error,
          this.postItems,
          this.showDeletePostMessage);
    }
  }

}
