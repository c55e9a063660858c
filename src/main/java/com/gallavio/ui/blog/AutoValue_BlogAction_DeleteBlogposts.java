/*
 * Request value that holds a non-null list of blog posts. Its equals and hashCode follow the
 * list's own equals and hashCode, so two requests for equal lists compare equal.
 */
package com.gallavio.ui.blog;

import com.gallavio.sapi.models.blog.BlogPost;
import java.util.List;

/**
 * Deletes the given posts.
 */
final class AutoValue_BlogAction_DeleteBlogposts extends BlogAction.DeleteBlogposts {

  private final List<BlogPost> blogPosts;

  AutoValue_BlogAction_DeleteBlogposts(
      List<BlogPost> blogPosts) {
    // Fails at construction, so blogPosts() never returns null; an empty list is still accepted.
    if (blogPosts == null) {
      throw new NullPointerException("Null blogPosts");
    }
    // The list is stored by reference, so later changes by whoever passed it show through
    // blogPosts() and shift equals and hashCode.
    this.blogPosts = blogPosts;
  }

  @Override
  public List<BlogPost> blogPosts() {
    return blogPosts;
  }

  @Override
  public String toString() {
    return "DeleteBlogposts{"
        + "blogPosts=" + blogPosts
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BlogAction.DeleteBlogposts) {
      BlogAction.DeleteBlogposts that = (BlogAction.DeleteBlogposts) o;
      return (this.blogPosts.equals(that.blogPosts()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.blogPosts.hashCode();
    return h;
  }

}
