/*
 * Immutable value carrying the post to save; equality and hash depend only on that post, so two
 * intents for equal posts compare equal.
 */
package com.gallavio.ui.blog.detailpost;

import com.gallavio.sapi.models.blog.BlogPost;

/**
 * Asks to save a post.
 */
final class AutoValue_DetailBlogPostIntent_SaveBlogPostIntent extends DetailBlogPostIntent.SaveBlogPostIntent {

  private final BlogPost blogPostToSave;

  AutoValue_DetailBlogPostIntent_SaveBlogPostIntent(
      BlogPost blogPostToSave) {
    // Null is rejected here, which lets equals and hashCode dereference the field without checks.
    if (blogPostToSave == null) {
      throw new NullPointerException("Null blogPostToSave");
    }
    this.blogPostToSave = blogPostToSave;
  }

  @Override
  public BlogPost blogPostToSave() {
    return blogPostToSave;
  }

  @Override
  public String toString() {
    return "SaveBlogPostIntent{"
        + "blogPostToSave=" + blogPostToSave
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any implementation of the intent type and compares through its accessor.
    if (o instanceof DetailBlogPostIntent.SaveBlogPostIntent) {
      DetailBlogPostIntent.SaveBlogPostIntent that = (DetailBlogPostIntent.SaveBlogPostIntent) o;
      return (this.blogPostToSave.equals(that.blogPostToSave()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // For a post with hash 7: 1 * 1000003 = 1000003, then XOR 7 gives 1000004.
    h *= 1000003;
    h ^= this.blogPostToSave.hashCode();
    return h;
  }

}
