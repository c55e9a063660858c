/*
 * Request value holding one non-null BlogPost. equals compares only that post, and hashCode is
 * 1000003 XOR the post's hash.
 */
package com.gallavio.ui.blog.detailpost;

import com.gallavio.sapi.models.blog.BlogPost;

/**
 * Asks for the media item info of a post.
 */
final class AutoValue_DetailBlogPostIntent_LoadPostItemsInfoIntent extends DetailBlogPostIntent.LoadPostItemsInfoIntent {

  private final BlogPost blogPost;

  AutoValue_DetailBlogPostIntent_LoadPostItemsInfoIntent(
      BlogPost blogPost) {
    // A null post fails here with NullPointerException, so blogPost() never returns null.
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
    return "LoadPostItemsInfoIntent{"
        + "blogPost=" + blogPost
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DetailBlogPostIntent.LoadPostItemsInfoIntent) {
      DetailBlogPostIntent.LoadPostItemsInfoIntent that = (DetailBlogPostIntent.LoadPostItemsInfoIntent) o;
      // Any LoadPostItemsInfoIntent implementation holding an equal post compares equal, because
      // the test is against the abstract type.
      return (this.blogPost.equals(that.blogPost()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // A post whose hashCode is 0 yields exactly 1000003.
    h ^= this.blogPost.hashCode();
    return h;
  }

}
