/*
 * Request value wrapping one non-null BlogPost. Equality and hash delegate entirely to that post's
 * own equals and hashCode.
 */
package com.gallavio.ui.blog;

import com.gallavio.sapi.models.blog.BlogPost;

/**
 * Loads the media items of one post.
 */
final class AutoValue_BlogAction_LoadPostItems extends BlogAction.LoadPostItems {

  private final BlogPost blogPost;

  AutoValue_BlogAction_LoadPostItems(
      BlogPost blogPost) {
    // Rejecting null here lets equals and hashCode call the post's methods without checks.
    if (blogPost == null) {
      throw new NullPointerException("Null blogPost");
    }
    this.blogPost = blogPost;
  }

  @Override
  public BlogPost blogPost() {
    return blogPost;
  }

  @Override
  public String toString() {
    return "LoadPostItems{"
        + "blogPost=" + blogPost
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BlogAction.LoadPostItems) {
      BlogAction.LoadPostItems that = (BlogAction.LoadPostItems) o;
      // Whether two requests match depends wholly on BlogPost.equals, and a request from any
      // implementation of LoadPostItems can match.
      return (this.blogPost.equals(that.blogPost()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.blogPost.hashCode();
    return h;
  }

}
