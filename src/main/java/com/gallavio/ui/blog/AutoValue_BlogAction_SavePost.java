/*
 * Request value carrying one non-null BlogPost to be saved. Equality and hash follow that post's
 * own equals and hashCode.
 */
package com.gallavio.ui.blog;

import com.gallavio.sapi.models.blog.BlogPost;

/**
 * Saves one post.
 */
final class AutoValue_BlogAction_SavePost extends BlogAction.SavePost {

  private final BlogPost blogPostToSave;

  AutoValue_BlogAction_SavePost(
      BlogPost blogPostToSave) {
    // Fails at construction, so blogPostToSave() never returns null.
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
    return "SavePost{"
        + "blogPostToSave=" + blogPostToSave
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The instanceof test is against the abstract SavePost type, so an instance of any
    // implementation whose post is equal compares equal, not only an instance of this class.
    if (o instanceof BlogAction.SavePost) {
      BlogAction.SavePost that = (BlogAction.SavePost) o;
      return (this.blogPostToSave.equals(that.blogPostToSave()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.blogPostToSave.hashCode();
    return h;
  }

}
