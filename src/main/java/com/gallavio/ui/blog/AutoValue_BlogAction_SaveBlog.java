/*
 * Request value carrying one non-null Blog. Two requests are equal when their blogs are equal by
 * Blog.equals, and the hash comes from that blog alone.
 */
package com.gallavio.ui.blog;

import com.gallavio.sapi.models.blog.Blog;

/**
 * Saves the blog's name and settings.
 */
final class AutoValue_BlogAction_SaveBlog extends BlogAction.SaveBlog {

  private final Blog blogToSave;

  AutoValue_BlogAction_SaveBlog(
      Blog blogToSave) {
    // The null check keeps blogToSave() non-null for readers and lets equals and hashCode
    // dereference it freely.
    if (blogToSave == null) {
      throw new NullPointerException("Null blogToSave");
    }
    this.blogToSave = blogToSave;
  }

  @Override
  public Blog blogToSave() {
    return blogToSave;
  }

  @Override
  public String toString() {
    return "SaveBlog{"
        + "blogToSave=" + blogToSave
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BlogAction.SaveBlog) {
      BlogAction.SaveBlog that = (BlogAction.SaveBlog) o;
      return (this.blogToSave.equals(that.blogToSave()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // A blog whose hashCode is 0 yields 1000003, since XOR with 0 leaves the product unchanged.
    h ^= this.blogToSave.hashCode();
    return h;
  }

}
