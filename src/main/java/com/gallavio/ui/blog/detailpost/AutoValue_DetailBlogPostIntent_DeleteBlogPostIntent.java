/*
 * Request value that wraps one non-null BlogPost. Two requests are equal exactly when their posts
 * are equal by BlogPost.equals, and the hash derives from that post alone, so equal requests
 * always share a hash.
 */
package com.gallavio.ui.blog.detailpost;

import com.gallavio.sapi.models.blog.BlogPost;

/**
 * Asks to delete a post.
 */
final class AutoValue_DetailBlogPostIntent_DeleteBlogPostIntent extends DetailBlogPostIntent.DeleteBlogPostIntent {

  private final BlogPost blogPostToDelete;

  AutoValue_DetailBlogPostIntent_DeleteBlogPostIntent(
      BlogPost blogPostToDelete) {
    // Rejecting null at construction keeps blogPostToDelete() non-null and lets the methods below
    // dereference the field without checks.
    if (blogPostToDelete == null) {
      throw new NullPointerException("Null blogPostToDelete");
    }
    this.blogPostToDelete = blogPostToDelete;
  }

  @Override
  public BlogPost blogPostToDelete() {
    return blogPostToDelete;
  }

  @Override
  public String toString() {
    return "DeleteBlogPostIntent{"
        + "blogPostToDelete=" + blogPostToDelete
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matching on the abstract DeleteBlogPostIntent type lets an instance of any implementation
    // with an equal post compare equal.
    if (o instanceof DetailBlogPostIntent.DeleteBlogPostIntent) {
      DetailBlogPostIntent.DeleteBlogPostIntent that = (DetailBlogPostIntent.DeleteBlogPostIntent) o;
      return (this.blogPostToDelete.equals(that.blogPostToDelete()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // For example, a post whose hashCode is 5 gives 1000003 ^ 5 = 1000006.
    h ^= this.blogPostToDelete.hashCode();
    return h;
  }

}
