/*
 * Immutable value for the NeedStorage kind of TransferViewState. It holds the same seven nullable
 * display values as the paused kind: title, details, file name, file size, media type, thumbnail
 * path and subtitle. The nested Builder is its only source and passes each value through
 * untouched. Because nothing is required, building always succeeds. toString, equals and hashCode
 * cover the seven fields in one fixed order, which keeps hashing consistent with equality.
 */
package com.gallavio.client.ui.transfer;

import android.support.annotation.Nullable;

final class AutoValue_TransferViewState_NeedStorage extends TransferViewState.NeedStorage {

  /**
   * All seven fields are final and assigned only in the constructor; null is stored as given.
   */
  private final String title;
  private final String details;
  private final String fileName;
  private final Long fileSize;
  private final String mediaType;
  private final String thumbnailPath;
  private final String subtitle;

  /**
   * Reachable only from the Builder; swapping two String arguments here would silently mix up
   * fields of the same type.
   */
  private AutoValue_TransferViewState_NeedStorage(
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

  /**
   * Hands back the stored reference unchanged; this accessor and the six after it may return null.
   */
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
    // Prefixed with NeedStorage; each field is appended with its name, and nulls appear as null.
    return "NeedStorage{"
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
    // Equality is only checked against TransferViewState.NeedStorage; anything else, even with
    // identical values, is unequal. The other object's values come from its accessors.
    if (o instanceof TransferViewState.NeedStorage) {
      TransferViewState.NeedStorage that = (TransferViewState.NeedStorage) o;
      // Per field, both null or equals holding counts as a match; fileSize uses Long.equals, so
      // equal sizes match even when boxed separately.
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
    // Starting from 1, each field multiplies the running value by 1000003 and then XORs in its own
    // hash, or 0 for null. Overflow wraps, and the order of the steps decides the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (title == null) ? 0 : title.hashCode();
    h$ *= 1000003;
    h$ ^= (details == null) ? 0 : details.hashCode();
    h$ *= 1000003;
    h$ ^= (fileName == null) ? 0 : fileName.hashCode();
    h$ *= 1000003;
    h$ ^= (fileSize == null) ? 0 : fileSize.hashCode();
    h$ *= 1000003;
    h$ ^= (mediaType == null) ? 0 : mediaType.hashCode();
    h$ *= 1000003;
    h$ ^= (thumbnailPath == null) ? 0 : thumbnailPath.hashCode();
    h$ *= 1000003;
    h$ ^= (subtitle == null) ? 0 : subtitle.hashCode();
    return h$;
  }

  /**
   * Holds values while they are being set; each setter replaces one field and returns the builder
   * for chaining.
   */
  static final class Builder extends TransferViewState.NeedStorage.Builder {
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
     * Seeds the builder from an existing NeedStorage, so only the changed fields need setting
     * before the next build.
     */
    Builder(TransferViewState.NeedStorage source) {
      this.title = source.title();
      this.details = source.details();
      this.fileName = source.fileName();
      this.fileSize = source.fileSize();
      this.mediaType = source.mediaType();
      this.thumbnailPath = source.thumbnailPath();
      this.subtitle = source.subtitle();
    }
    @Override
    public TransferViewState.NeedStorage.Builder title(@Nullable String title) {
      this.title = title;
      return this;
    }
    @Override
    public TransferViewState.NeedStorage.Builder details(@Nullable String details) {
      this.details = details;
      return this;
    }
    @Override
    public TransferViewState.NeedStorage.Builder fileName(@Nullable String fileName) {
      this.fileName = fileName;
      return this;
    }
    @Override
    public TransferViewState.NeedStorage.Builder fileSize(@Nullable Long fileSize) {
      this.fileSize = fileSize;
      return this;
    }
    @Override
    public TransferViewState.NeedStorage.Builder mediaType(@Nullable String mediaType) {
      this.mediaType = mediaType;
      return this;
    }
    @Override
    public TransferViewState.NeedStorage.Builder thumbnailPath(@Nullable String thumbnailPath) {
      this.thumbnailPath = thumbnailPath;
      return this;
    }
    @Override
    public TransferViewState.NeedStorage.Builder subtitle(@Nullable String subtitle) {
      this.subtitle = subtitle;
      return this;
    }
    @Override
    public TransferViewState.NeedStorage build() {
      return new AutoValue_TransferViewState_NeedStorage(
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
