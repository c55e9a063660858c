/*
 * Holds the seven optional display values of the NeedStorageNoUpgrade transfer state in an
 * immutable value object with field-by-field equality. Callers fill a Builder through chained
 * setters, and build() passes the collected values to the private constructor, which stores them
 * in final fields. The Builder that takes a source instance copies each value out through the
 * accessors, so a caller can change one field and keep the rest. Any field may be null, and
 * neither the constructor nor build() checks anything.
 */
package com.gallavio.client.ui.transfer;

import android.support.annotation.Nullable;

/**
 * The constructor is private, so the nested Builder is the only way to get an instance of this
 * class.
 */
final class AutoValue_TransferViewState_NeedStorageNoUpgrade extends TransferViewState.NeedStorageNoUpgrade {

  private final String title;
  private final String details;
  private final String fileName;
  /**
   * Boxed Long rather than long, so an unknown size can be held as null; equality compares the
   * numeric value, not object identity.
   */
  private final Long fileSize;
  private final String mediaType;
  private final String thumbnailPath;
  private final String subtitle;

  /**
   * Stores values exactly as passed, with no null checks or trimming, so an empty string and null
   * stay distinct and compare unequal.
   */
  private AutoValue_TransferViewState_NeedStorageNoUpgrade(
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
    // Null fields print as the word null, so an empty state renders as
    // NeedStorageNoUpgrade{title=null, details=null, ...} instead of throwing.
    return "NeedStorageNoUpgrade{"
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
    // Accepts any implementation of the abstract type, not only this class, and reads the other
    // object through its accessors, so two objects with the same seven values are equal whatever
    // their concrete class.
    if (o instanceof TransferViewState.NeedStorageNoUpgrade) {
      TransferViewState.NeedStorageNoUpgrade that = (TransferViewState.NeedStorageNoUpgrade) o;
      // A field matches only if both sides are null or equals() holds: fileSize 2048L on both
      // sides matches even when the Long objects differ, while null against 0L does not.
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
    // Folds the fields in the same order equals() checks them, multiplying by 1000003 before each
    // XOR so a value's position changes the result, and a null field adds 0. The int overflows and
    // wraps silently. Example: with title "a" (hash 97), h after the first XOR is 1000003 ^ 97 =
    // 999970, and six more multiply-and-XOR rounds follow.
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
   * Mutable and with no required fields: build() on a fresh Builder gives an instance whose
   * accessors all return null.
   */
  static final class Builder extends TransferViewState.NeedStorageNoUpgrade.Builder {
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
     * Copies each value from an existing state so a caller can change a few fields and build a new
     * instance while the source stays untouched.
     */
    Builder(TransferViewState.NeedStorageNoUpgrade source) {
      this.title = source.title();
      this.details = source.details();
      this.fileName = source.fileName();
      this.fileSize = source.fileSize();
      this.mediaType = source.mediaType();
      this.thumbnailPath = source.thumbnailPath();
      this.subtitle = source.subtitle();
    }
    @Override
    public TransferViewState.NeedStorageNoUpgrade.Builder title(@Nullable String title) {
      this.title = title;
      return this;
    }
    @Override
    public TransferViewState.NeedStorageNoUpgrade.Builder details(@Nullable String details) {
      this.details = details;
      return this;
    }
    @Override
    public TransferViewState.NeedStorageNoUpgrade.Builder fileName(@Nullable String fileName) {
      this.fileName = fileName;
      return this;
    }
    @Override
    public TransferViewState.NeedStorageNoUpgrade.Builder fileSize(@Nullable Long fileSize) {
      this.fileSize = fileSize;
      return this;
    }
    @Override
    public TransferViewState.NeedStorageNoUpgrade.Builder mediaType(@Nullable String mediaType) {
      this.mediaType = mediaType;
      return this;
    }
    @Override
    public TransferViewState.NeedStorageNoUpgrade.Builder thumbnailPath(@Nullable String thumbnailPath) {
      this.thumbnailPath = thumbnailPath;
      return this;
    }
    @Override
    public TransferViewState.NeedStorageNoUpgrade.Builder subtitle(@Nullable String subtitle) {
      this.subtitle = subtitle;
      return this;
    }
    /**
     * The values go into a new immutable instance, so later setter calls on this Builder do not
     * alter objects already built, and the Builder can be reused to build more.
     */
    @Override
    public TransferViewState.NeedStorageNoUpgrade build() {
      return new AutoValue_TransferViewState_NeedStorageNoUpgrade(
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
