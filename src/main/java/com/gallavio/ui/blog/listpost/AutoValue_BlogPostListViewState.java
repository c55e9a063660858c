/*
 * Concrete immutable implementation of BlogPostListViewState: the post list screen's loading flag,
 * the posts and paging cursor, blog details, save-status flags and author info. Instances come
 * only from Builder.build(), because the constructor is private. build() checks that all ten
 * required properties are set, which is why equals and hashCode dereference posts and blogUrl
 * without null checks. newBuilder() opens a Builder pre-filled from an existing state, so callers
 * change a few fields and build a new value instead of mutating one. equals and hashCode compare
 * the byte array by content rather than by reference.
 */
package com.gallavio.ui.blog.listpost;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallavio.sapi.models.blog.BlogPost;

import java.util.Arrays;
import java.util.List;

final class AutoValue_BlogPostListViewState extends BlogPostListViewState {
  private final boolean isLoading;
  private final List<BlogPost> posts;
  private final Long cover;
  private final String tagline;
  private final String name;
  private final String blogUrl;
  private final boolean isPublic;
  private final int blogpostclientdescriptionlimit;
  private final String cursorForBlogPostList;
  private final boolean showShareBlogDialog;
  private final boolean isSaveBlogErrror;
  private final boolean isSaveBlogDone;
  private final boolean isSaveBlogInProgress;
  private final String authorFirstName;
  private final String authorLastName;
  private final String authorPictureUrl;
  /**
   * Held as the same array that was passed in. No copy is made, so writing into that array later
   * changes what authorPicture(), equals, hashCode and toString see.
   */
  private final byte[] authorPicture;
  private final boolean doesBlogExist;

  /**
   * Stores each argument as given. It does no validation of its own; that is done in
   * Builder.build() before this is called.
   */
  private AutoValue_BlogPostListViewState(
      final boolean isLoading, 
      @NonNull final List<BlogPost> posts, 
      @Nullable final Long cover, 
      @Nullable final String tagline, 
      @Nullable final String name, 
      final String blogUrl, 
      final boolean isPublic, 
      final int blogpostclientdescriptionlimit, 
      @Nullable final String cursorForBlogPostList, 
      final boolean showShareBlogDialog, 
      final boolean isSaveBlogErrror, 
      final boolean isSaveBlogDone, 
      final boolean isSaveBlogInProgress, 
      @Nullable final String authorFirstName, 
      @Nullable final String authorLastName, 
      @Nullable final String authorPictureUrl, 
      @Nullable final byte[] authorPicture, 
      final boolean doesBlogExist) {
    this.isLoading = isLoading;
    this.posts = posts;
    this.cover = cover;
    this.tagline = tagline;
    this.name = name;
    this.blogUrl = blogUrl;
    this.isPublic = isPublic;
    this.blogpostclientdescriptionlimit = blogpostclientdescriptionlimit;
    this.cursorForBlogPostList = cursorForBlogPostList;
    this.showShareBlogDialog = showShareBlogDialog;
    this.isSaveBlogErrror = isSaveBlogErrror;
    this.isSaveBlogDone = isSaveBlogDone;
    this.isSaveBlogInProgress = isSaveBlogInProgress;
    this.authorFirstName = authorFirstName;
    this.authorLastName = authorLastName;
    this.authorPictureUrl = authorPictureUrl;
    this.authorPicture = authorPicture;
    this.doesBlogExist = doesBlogExist;
  }

  @Override
  public boolean isLoading() {
    return isLoading;
  }

  @Override
  @NonNull
  public List<BlogPost> posts() {
    return posts;
  }

  @Override
  @Nullable
  public Long cover() {
    return cover;
  }

  @Override
  @Nullable
  public String tagline() {
    return tagline;
  }

  @Override
  @Nullable
  public String name() {
    return name;
  }

  /**
   * Never null for built instances, because build() refuses a null blogUrl.
   */
  @Override
  @NonNull
  public String blogUrl() {
    return blogUrl;
  }

  @Override
  @NonNull
  public boolean isPublic() {
    return isPublic;
  }

  @Override
  public int blogpostclientdescriptionlimit() {
    return blogpostclientdescriptionlimit;
  }

  @Override
  @Nullable
  public String cursorForBlogPostList() {
    return cursorForBlogPostList;
  }

  @Override
  public boolean showShareBlogDialog() {
    return showShareBlogDialog;
  }

  @Override
  public boolean isSaveBlogErrror() {
    return isSaveBlogErrror;
  }

  @Override
  public boolean isSaveBlogDone() {
    return isSaveBlogDone;
  }

  @Override
  public boolean isSaveBlogInProgress() {
    return isSaveBlogInProgress;
  }

  @Override
  @Nullable
  public String authorFirstName() {
    return authorFirstName;
  }

  @Override
  @Nullable
  public String authorLastName() {
    return authorLastName;
  }

  @Override
  @Nullable
  public String authorPictureUrl() {
    return authorPictureUrl;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  @Override
  @Nullable
  public byte[] authorPicture() {
    return authorPicture;
  }

  @Override
  public boolean doesBlogExist() {
    return doesBlogExist;
  }

  @Override
  public String toString() {
    // Arrays.toString prints the picture bytes' contents, for example "[1, 2]", rather than the
    // array's identity. A null picture prints as "null".
    return "BlogPostListViewState{"
        + "isLoading=" + isLoading + ", "
        + "posts=" + posts + ", "
        + "cover=" + cover + ", "
        + "tagline=" + tagline + ", "
        + "name=" + name + ", "
        + "blogUrl=" + blogUrl + ", "
        + "isPublic=" + isPublic + ", "
        + "blogpostclientdescriptionlimit=" + blogpostclientdescriptionlimit + ", "
        + "cursorForBlogPostList=" + cursorForBlogPostList + ", "
        + "showShareBlogDialog=" + showShareBlogDialog + ", "
        + "isSaveBlogErrror=" + isSaveBlogErrror + ", "
        + "isSaveBlogDone=" + isSaveBlogDone + ", "
        + "isSaveBlogInProgress=" + isSaveBlogInProgress + ", "
        + "authorFirstName=" + authorFirstName + ", "
        + "authorLastName=" + authorLastName + ", "
        + "authorPictureUrl=" + authorPictureUrl + ", "
        + "authorPicture=" + Arrays.toString(authorPicture) + ", "
        + "doesBlogExist=" + doesBlogExist
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    // The same-instance shortcut skips the eighteen field comparisons.
    if (o == this) {
      return true;
    }
    // Accepts any BlogPostListViewState, not just this class, and reads the other side through its
    // accessors. Equality therefore depends only on property values.
    if (o instanceof BlogPostListViewState) {
      BlogPostListViewState that = (BlogPostListViewState) o;
      // Nullable references are compared with a null-guarded equals. posts and blogUrl are
      // dereferenced directly because build() guarantees they are non-null on this side.
      return this.isLoading == that.isLoading()
           && this.posts.equals(that.posts())
           && (this.cover == null ? that.cover() == null : this.cover.equals(that.cover()))
           && (this.tagline == null ? that.tagline() == null : this.tagline.equals(that.tagline()))
           && (this.name == null ? that.name() == null : this.name.equals(that.name()))
           && this.blogUrl.equals(that.blogUrl())
           && this.isPublic == that.isPublic()
           && this.blogpostclientdescriptionlimit == that.blogpostclientdescriptionlimit()
           && (this.cursorForBlogPostList == null ? that.cursorForBlogPostList() == null : this.cursorForBlogPostList.equals(that.cursorForBlogPostList()))
           && this.showShareBlogDialog == that.showShareBlogDialog()
           && this.isSaveBlogErrror == that.isSaveBlogErrror()
           && this.isSaveBlogDone == that.isSaveBlogDone()
           && this.isSaveBlogInProgress == that.isSaveBlogInProgress()
           && (this.authorFirstName == null ? that.authorFirstName() == null : this.authorFirstName.equals(that.authorFirstName()))
           && (this.authorLastName == null ? that.authorLastName() == null : this.authorLastName.equals(that.authorLastName()))
           && (this.authorPictureUrl == null ? that.authorPictureUrl() == null : this.authorPictureUrl.equals(that.authorPictureUrl()))
           && Arrays.equals(this.authorPicture, (o instanceof AutoValue_BlogPostListViewState) ? ((AutoValue_BlogPostListViewState) that).authorPicture : that.authorPicture())
           && this.doesBlogExist == that.doesBlogExist();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in the next property's hash, in the same order as
    // equals. Booleans contribute 1231 or 1237, and nulls contribute 0. Example first step: 1 *
    // 1000003 = 1000003, then with isLoading true, 1000003 ^ 1231 = 1001100. int overflow in later
    // multiplications simply wraps.
    int h = 1;
    h *= 1000003;
    h ^= isLoading ? 1231 : 1237;
    h *= 1000003;
    h ^= posts.hashCode();
    h *= 1000003;
    h ^= (cover == null) ? 0 : cover.hashCode();
    h *= 1000003;
    h ^= (tagline == null) ? 0 : tagline.hashCode();
    h *= 1000003;
    h ^= (name == null) ? 0 : name.hashCode();
    h *= 1000003;
    h ^= blogUrl.hashCode();
    h *= 1000003;
    h ^= isPublic ? 1231 : 1237;
    h *= 1000003;
    // The int limit is XORed in directly as its own hash.
    h ^= blogpostclientdescriptionlimit;
    h *= 1000003;
    h ^= (cursorForBlogPostList == null) ? 0 : cursorForBlogPostList.hashCode();
    h *= 1000003;
    h ^= showShareBlogDialog ? 1231 : 1237;
    h *= 1000003;
    h ^= isSaveBlogErrror ? 1231 : 1237;
    h *= 1000003;
    h ^= isSaveBlogDone ? 1231 : 1237;
    h *= 1000003;
    h ^= isSaveBlogInProgress ? 1231 : 1237;
    h *= 1000003;
    h ^= (authorFirstName == null) ? 0 : authorFirstName.hashCode();
    h *= 1000003;
    h ^= (authorLastName == null) ? 0 : authorLastName.hashCode();
    h *= 1000003;
    h ^= (authorPictureUrl == null) ? 0 : authorPictureUrl.hashCode();
    h *= 1000003;
    // Content-based, matching the Arrays.equals comparison, so equal states give equal hashes even
    // with distinct picture arrays.
    h ^= Arrays.hashCode(authorPicture);
    h *= 1000003;
    h ^= doesBlogExist ? 1231 : 1237;
    return h;
  }

  @Override
  public BlogPostListViewState.Builder newBuilder() {
    // Returns a builder pre-filled with every property of this state. This is how a new state is
    // derived from an old one.
    return new AutoValue_BlogPostListViewState.Builder(this);
  }

  /**
   * Properties are held as boxed or reference types, so null means "not set yet". build() uses
   * that null to detect missing required values.
   */
  static final class Builder extends BlogPostListViewState.Builder {
    private Boolean isLoading;
    private List<BlogPost> posts;
    private Long cover;
    private String tagline;
    private String name;
    private String blogUrl;
    private Boolean isPublic;
    private Integer blogpostclientdescriptionlimit;
    private String cursorForBlogPostList;
    private Boolean showShareBlogDialog;
    private Boolean isSaveBlogErrror;
    private Boolean isSaveBlogDone;
    private Boolean isSaveBlogInProgress;
    private String authorFirstName;
    private String authorLastName;
    private String authorPictureUrl;
    private byte[] authorPicture;
    private Boolean doesBlogExist;
    Builder() {
    }
    /**
     * Copies each property through the source's accessors, boxing the primitives. The posts list
     * and picture array are taken as returned, not duplicated, so the built state shares them with
     * the source.
     */
    Builder(BlogPostListViewState source) {
      this.isLoading = source.isLoading();
      this.posts = source.posts();
      this.cover = source.cover();
      this.tagline = source.tagline();
      this.name = source.name();
      this.blogUrl = source.blogUrl();
      this.isPublic = source.isPublic();
      this.blogpostclientdescriptionlimit = source.blogpostclientdescriptionlimit();
      this.cursorForBlogPostList = source.cursorForBlogPostList();
      this.showShareBlogDialog = source.showShareBlogDialog();
      this.isSaveBlogErrror = source.isSaveBlogErrror();
      this.isSaveBlogDone = source.isSaveBlogDone();
      this.isSaveBlogInProgress = source.isSaveBlogInProgress();
      this.authorFirstName = source.authorFirstName();
      this.authorLastName = source.authorLastName();
      this.authorPictureUrl = source.authorPictureUrl();
      this.authorPicture = source.authorPicture();
      this.doesBlogExist = source.doesBlogExist();
    }
    @Override
    public BlogPostListViewState.Builder isLoading(boolean isLoading) {
      this.isLoading = isLoading;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder posts(List<BlogPost> posts) {
      this.posts = posts;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder cover(@Nullable Long cover) {
      this.cover = cover;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder tagline(@Nullable String tagline) {
      this.tagline = tagline;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder name(@Nullable String name) {
      this.name = name;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder blogUrl(String blogUrl) {
      this.blogUrl = blogUrl;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder isPublic(boolean isPublic) {
      this.isPublic = isPublic;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder blogpostclientdescriptionlimit(int blogpostclientdescriptionlimit) {
      this.blogpostclientdescriptionlimit = blogpostclientdescriptionlimit;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder cursorForBlogPostList(@Nullable String cursorForBlogPostList) {
      this.cursorForBlogPostList = cursorForBlogPostList;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder showShareBlogDialog(boolean showShareBlogDialog) {
      this.showShareBlogDialog = showShareBlogDialog;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder isSaveBlogErrror(boolean isSaveBlogErrror) {
      this.isSaveBlogErrror = isSaveBlogErrror;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder isSaveBlogDone(boolean isSaveBlogDone) {
      this.isSaveBlogDone = isSaveBlogDone;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder isSaveBlogInProgress(boolean isSaveBlogInProgress) {
      this.isSaveBlogInProgress = isSaveBlogInProgress;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder authorFirstName(@Nullable String authorFirstName) {
      this.authorFirstName = authorFirstName;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder authorLastName(@Nullable String authorLastName) {
      this.authorLastName = authorLastName;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder authorPictureUrl(@Nullable String authorPictureUrl) {
      this.authorPictureUrl = authorPictureUrl;
      return this;
    }
    /**
     * Null is allowed here, and build() does not require a picture.
     */
    @Override
    public BlogPostListViewState.Builder authorPicture(@Nullable byte[] authorPicture) {
      this.authorPicture = authorPicture;
      return this;
    }
    @Override
    public BlogPostListViewState.Builder doesBlogExist(boolean doesBlogExist) {
      this.doesBlogExist = doesBlogExist;
      return this;
    }
    @Override
    public BlogPostListViewState build() {
      // Builds a space-separated list of every unset required property. For example, with only
      // isLoading and posts unset, the exception message is "Missing required properties:
      // isLoading posts". The eight nullable properties are not checked.
      String missing = "";
      if (this.isLoading == null) {
        missing += " isLoading";
      }
      if (this.posts == null) {
        missing += " posts";
      }
      if (this.blogUrl == null) {
        missing += " blogUrl";
      }
      if (this.isPublic == null) {
        missing += " isPublic";
      }
      if (this.blogpostclientdescriptionlimit == null) {
        missing += " blogpostclientdescriptionlimit";
      }
      if (this.showShareBlogDialog == null) {
        missing += " showShareBlogDialog";
      }
      if (this.isSaveBlogErrror == null) {
        missing += " isSaveBlogErrror";
      }
      if (this.isSaveBlogDone == null) {
        missing += " isSaveBlogDone";
      }
      if (this.isSaveBlogInProgress == null) {
        missing += " isSaveBlogInProgress";
      }
      if (this.doesBlogExist == null) {
        missing += " doesBlogExist";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Every required wrapper is non-null at this point, so unboxing them into the constructor's
      // primitives cannot throw.
      return new AutoValue_BlogPostListViewState(
          this.isLoading,
          this.posts,
          this.cover,
          this.tagline,
          this.name,
          this.blogUrl,
          this.isPublic,
          this.blogpostclientdescriptionlimit,
          this.cursorForBlogPostList,
          this.showShareBlogDialog,
          this.isSaveBlogErrror,
          this.isSaveBlogDone,
          this.isSaveBlogInProgress,
          this.authorFirstName,
          this.authorLastName,
          this.authorPictureUrl,
          this.authorPicture,
          this.doesBlogExist);
    }
  }
}
