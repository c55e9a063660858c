/*
 * Describes the Paused transfer state as an immutable object holding seven nullable display
 * values, compared, hashed and printed by value. The Builder gathers values through chained
 * setters, and build() gives them to the private constructor, which stores them in final fields.
 * Starting a Builder from an existing state copies its values through the accessors, which lets a
 * caller change one field and keep the others. Nothing is required and no value is checked.
 */
package com.gallavio.client.ui.transfer;

import android.support.annotation.Nullable;

/**
 * The constructor is private, so instances come only from the nested Builder.
 */
final class AutoValue_TransferViewState_Paused extends TransferViewState.Paused {

  private final String title;
  private final String details;
  private final String fileName;
  /**
   * A boxed Long, so no size means null, which is kept apart from 0 in equals() and in the hash.
   */
  private final Long fileSize;
  private final String mediaType;
  private final String thumbnailPath;
  private final String subtitle;

  /**
   * Keeps every argument exactly as passed, without checks.
   */
  private AutoValue_TransferViewState_Paused(
      @Nullable String title,
      @Nullable String details,
      @Nullable String fileName,
      @Nullable Long fileSize,
      @Nullable String mediaType,
      @Nullable String thumbnailPath,
      @Nullable String subtitle) {
    this.title = title;
    this.details = details;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.mediaType = mediaType;
    this.thumbnailPath = thumbnailPath;
    this.subtitle = subtitle;
  }

  @Nullable
  @Override
  public String title() {
    return title;
  }

  @Nullable
  @Override
  public String details() {
    return details;
  }

  @Nullable
  @Override
  public String fileName() {
    return fileName;
  }

  @Nullable
  @Override
  public Long fileSize() {
    return fileSize;
  }

  @Nullable
  @Override
  public String mediaType() {
    return mediaType;
  }

  @Nullable
  @Override
  public String thumbnailPath() {
    return thumbnailPath;
  }

  @Nullable
  @Override
  public String subtitle() {
    return subtitle;
  }

  @Override
  public String toString() {
    // Prints the raw field values, so absent ones show as null, as in Paused{title=null, ...}.
    return "Paused{"
        + "title=" + title + ", "
        + "details=" + details + ", "
        + "fileName=" + fileName + ", "
        + "fileSize=" + fileSize + ", "
        + "mediaType=" + mediaType + ", "
        + "thumbnailPath=" + thumbnailPath + ", "
        + "subtitle=" + subtitle
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The check covers the abstract Paused type, so any implementation with the same seven values
    // through its accessors counts as equal.
    if (o instanceof TransferViewState.Paused) {
      TransferViewState.Paused that = (TransferViewState.Paused) o;
      // Both values null counts as a match, a single null does not, and otherwise equals()
      // decides; evaluation stops at the first differing field.
      return ((this.title == null) ? (that.title() == null) : this.title.equals(that.title()))
          && ((this.details == null) ? (that.details() == null) : this.details.equals(that.details()))
          && ((this.fileName == null) ? (that.fileName() == null) : this.fileName.equals(that.fileName()))
          && ((this.fileSize == null) ? (that.fileSize() == null) : this.fileSize.equals(that.fileSize()))
          && ((this.mediaType == null) ? (that.mediaType() == null) : this.mediaType.equals(that.mediaType()))
          && ((this.thumbnailPath == null) ? (that.thumbnailPath() == null) : this.thumbnailPath.equals(that.thumbnailPath()))
          && ((this.subtitle == null) ? (that.subtitle() == null) : this.subtitle.equals(that.subtitle()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the fields in the order equals() uses, multiplying by 1000003 before each XOR and
    // taking 0 for null, so equal objects share a hash. The int wraps on overflow. Example: title
    // "d" (hash 100) gives 1000003 ^ 100 = 999975 after the first XOR.
    int h = 1;
    h *= 1000003;
    h ^= (title == null) ? 0 : this.title.hashCode();
    h *= 1000003;
    h ^= (details == null) ? 0 : this.details.hashCode();
    h *= 1000003;
    h ^= (fileName == null) ? 0 : this.fileName.hashCode();
    h *= 1000003;
    h ^= (fileSize == null) ? 0 : this.fileSize.hashCode();
    h *= 1000003;
    h ^= (mediaType == null) ? 0 : this.mediaType.hashCode();
    h *= 1000003;
    h ^= (thumbnailPath == null) ? 0 : this.thumbnailPath.hashCode();
    h *= 1000003;
    h ^= (subtitle == null) ? 0 : this.subtitle.hashCode();
    return h;
  }

  /**
   * Setters only store the value and return this; fields never set stay null in the built object.
   */
  static final class Builder extends TransferViewState.Paused.Builder {
    private String title;
    private String details;
    private String fileName;
    private Long fileSize;
    private String mediaType;
    private String thumbnailPath;
    private String subtitle;
    Builder() {
    }
    /**
     * Copies each value of an existing state, so the resulting Builder builds an equal object
     * until a setter changes something.
     */
    Builder(TransferViewState.Paused source) {
      this.title = source.title();
      this.details = source.details();
      this.fileName = source.fileName();
      this.fileSize = source.fileSize();
      this.mediaType = source.mediaType();
      this.thumbnailPath = source.thumbnailPath();
      this.subtitle = source.subtitle();
    }
    @Override
    public TransferViewState.Paused.Builder title(@Nullable String title) {
      this.title = title;
      return this;
    }
    @Override
    public TransferViewState.Paused.Builder details(@Nullable String details) {
      this.details = details;
      return this;
    }
    @Override
    public TransferViewState.Paused.Builder fileName(@Nullable String fileName) {
      this.fileName = fileName;
      return this;
    }
    @Override
    public TransferViewState.Paused.Builder fileSize(@Nullable Long fileSize) {
      this.fileSize = fileSize;
      return this;
    }
    @Override
    public TransferViewState.Paused.Builder mediaType(@Nullable String mediaType) {
      this.mediaType = mediaType;
      return this;
    }
    @Override
    public TransferViewState.Paused.Builder thumbnailPath(@Nullable String thumbnailPath) {
      this.thumbnailPath = thumbnailPath;
      return this;
    }
    @Override
    public TransferViewState.Paused.Builder subtitle(@Nullable String subtitle) {
      this.subtitle = subtitle;
      return this;
    }
    /**
     * Creates a new immutable instance from the values held now, so the Builder can be changed and
     * reused afterwards without affecting it.
     */
    @Override
    public TransferViewState.Paused build() {
      return new AutoValue_TransferViewState_Paused(
          this.title,
          this.details,
          this.fileName,
          this.fileSize,
          this.mediaType,
          this.thumbnailPath,
          this.subtitle);
    }
  }

}
