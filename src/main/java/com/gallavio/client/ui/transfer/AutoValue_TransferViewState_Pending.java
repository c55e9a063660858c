/*
 * Holds one immutable snapshot of a pending transfer's display fields, and the nested Builder is
 * the only way to create one. The Builder's setters fill mutable fields, and build() copies their
 * current values into a new instance. Its copying constructor starts from an existing Pending, so
 * a caller can change a few fields and rebuild. Equality and hashing cover all six fields.
 */
package com.gallavio.client.ui.transfer;

import android.support.annotation.Nullable;

final class AutoValue_TransferViewState_Pending extends TransferViewState.Pending {

  /**
   * All six fields are final and may be null; nothing in this class rejects or replaces a null
   * value.
   */
  private final String title;
  private final String details;
  private final String fileName;
  private final Long fileSize;
  private final String mediaType;
  private final String thumbnailPath;

  /**
   * Private, so Builder.build() is the only way in; each argument is stored exactly as given, with
   * no checks.
   */
  private AutoValue_TransferViewState_Pending(
      @Nullable String title,
      @Nullable String details,
      @Nullable String fileName,
      @Nullable Long fileSize,
      @Nullable String mediaType,
      @Nullable String thumbnailPath) {
    this.title = title;
    this.details = details;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.mediaType = mediaType;
    this.thumbnailPath = thumbnailPath;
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

  @Override
  public String toString() {
    return "Pending{"
        + "title=" + title + ", "
        + "details=" + details + ", "
        + "fileName=" + fileName + ", "
        + "fileSize=" + fileSize + ", "
        + "mediaType=" + mediaType + ", "
        + "thumbnailPath=" + thumbnailPath
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any TransferViewState.Pending, not just this class, and reads the other object
    // through its accessors, so two instances match on field values alone.
    if (o instanceof TransferViewState.Pending) {
      TransferViewState.Pending that = (TransferViewState.Pending) o;
      // A field matches when both sides are null or when equals holds; evaluation stops at the
      // first mismatch.
      return ((this.title == null) ? (that.title() == null) : this.title.equals(that.title()))
           && ((this.details == null) ? (that.details() == null) : this.details.equals(that.details()))
           && ((this.fileName == null) ? (that.fileName() == null) : this.fileName.equals(that.fileName()))
           && ((this.fileSize == null) ? (that.fileSize() == null) : this.fileSize.equals(that.fileSize()))
           && ((this.mediaType == null) ? (that.mediaType() == null) : this.mediaType.equals(that.mediaType()))
           && ((this.thumbnailPath == null) ? (that.thumbnailPath() == null) : this.thumbnailPath.equals(that.thumbnailPath()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and XORs in the
    // field's hash, with null counting as 0 and int overflow wrapping. With every field null the
    // result is just 1000003 to the sixth power, wrapped to 32 bits. Because order matters, moving
    // one string from title to details usually changes the hash.
    int h = 1;
    h *= 1000003;
    h ^= (title == null) ? 0 : title.hashCode();
    h *= 1000003;
    h ^= (details == null) ? 0 : details.hashCode();
    h *= 1000003;
    h ^= (fileName == null) ? 0 : fileName.hashCode();
    h *= 1000003;
    h ^= (fileSize == null) ? 0 : fileSize.hashCode();
    h *= 1000003;
    h ^= (mediaType == null) ? 0 : mediaType.hashCode();
    h *= 1000003;
    h ^= (thumbnailPath == null) ? 0 : thumbnailPath.hashCode();
    return h;
  }

  /**
   * Has no synchronization; each setter overwrites one field and returns this for chaining, and
   * build() can be called again to get a separate instance holding the current values.
   */
  static final class Builder extends TransferViewState.Pending.Builder {
    private String title;
    private String details;
    private String fileName;
    private Long fileSize;
    private String mediaType;
    private String thumbnailPath;
    Builder() {
    }
    /**
     * Copies each field from source, which must not be null because its accessors are called
     * directly.
     */
    Builder(TransferViewState.Pending source) {
      this.title = source.title();
      this.details = source.details();
      this.fileName = source.fileName();
      this.fileSize = source.fileSize();
      this.mediaType = source.mediaType();
      this.thumbnailPath = source.thumbnailPath();
    }
    @Override
    public TransferViewState.Pending.Builder title(@Nullable String title) {
      this.title = title;
      return this;
    }
    @Override
    public TransferViewState.Pending.Builder details(@Nullable String details) {
      this.details = details;
      return this;
    }
    @Override
    public TransferViewState.Pending.Builder fileName(@Nullable String fileName) {
      this.fileName = fileName;
      return this;
    }
    @Override
    public TransferViewState.Pending.Builder fileSize(@Nullable Long fileSize) {
      this.fileSize = fileSize;
      return this;
    }
    @Override
    public TransferViewState.Pending.Builder mediaType(@Nullable String mediaType) {
      this.mediaType = mediaType;
      return this;
    }
    @Override
    public TransferViewState.Pending.Builder thumbnailPath(@Nullable String thumbnailPath) {
      this.thumbnailPath = thumbnailPath;
      return this;
    }
    @Override
    public TransferViewState.Pending build() {
      return new AutoValue_TransferViewState_Pending(
          this.title,
          this.details,
          this.fileName,
          this.fileSize,
          this.mediaType,
          this.thumbnailPath);
    }
  }

}
