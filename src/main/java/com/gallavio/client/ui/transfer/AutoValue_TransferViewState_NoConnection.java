/*
 * Represents the NoConnection transfer state as an immutable record of seven optional display
 * values, with equality, hashing and text form based only on those values. Values enter through
 * the Builder's chained setters, and build() passes them to the private constructor, which fixes
 * them in final fields. The Builder constructor that takes a source copies each value from an
 * existing state, so callers can derive a changed copy. Null is allowed everywhere and nothing is
 * validated.
 */
package com.gallavio.client.ui.transfer;

import android.support.annotation.Nullable;

/**
 * The private constructor leaves Builder.build() as the single way to create an instance.
 */
final class AutoValue_TransferViewState_NoConnection extends TransferViewState.NoConnection {

  private final String title;
  private final String details;
  private final String fileName;
  /**
   * A boxed Long, so the size can be absent as null; equals() on two Longs of equal value returns
   * true.
   */
  private final Long fileSize;
  private final String mediaType;
  private final String thumbnailPath;
  private final String subtitle;

  /**
   * Stores arguments unchanged, so null, empty and non-empty strings all stay as supplied.
   */
  private AutoValue_TransferViewState_NoConnection(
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
    // Builds the text from the raw fields, printing null for absent values, as in
    // NoConnection{title=null, details=null, ...}.
    return "NoConnection{"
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
    // Works with any object of the abstract NoConnection type, reading its values through the
    // accessors, so objects of different implementations with the same values are equal.
    if (o instanceof TransferViewState.NoConnection) {
      TransferViewState.NoConnection that = (TransferViewState.NoConnection) o;
      // Null matches only null, and a non-null field is compared with equals(); the && chain stops
      // at the first field that differs.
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
    // Mixes in the fields in equals() order, multiplying by 1000003 before each XOR and using 0
    // for null, which keeps equal objects on equal hashes. Overflow wraps silently. Example: title
    // "c" (hash 99) gives 1000003 ^ 99 = 999968 after the first XOR.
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
   * Starts with every field null and enforces nothing, so build() works in any state, even before
   * any setter is called.
   */
  static final class Builder extends TransferViewState.NoConnection.Builder {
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
     * Seeds the Builder from an existing state so that a few setter calls produce a modified copy
     * without touching the source.
     */
    Builder(TransferViewState.NoConnection source) {
      this.title = source.title();
      this.details = source.details();
      this.fileName = source.fileName();
      this.fileSize = source.fileSize();
      this.mediaType = source.mediaType();
      this.thumbnailPath = source.thumbnailPath();
      this.subtitle = source.subtitle();
    }
    @Override
    public TransferViewState.NoConnection.Builder title(@Nullable String title) {
      this.title = title;
      return this;
    }
    @Override
    public TransferViewState.NoConnection.Builder details(@Nullable String details) {
      this.details = details;
      return this;
    }
    @Override
    public TransferViewState.NoConnection.Builder fileName(@Nullable String fileName) {
      this.fileName = fileName;
      return this;
    }
    @Override
    public TransferViewState.NoConnection.Builder fileSize(@Nullable Long fileSize) {
      this.fileSize = fileSize;
      return this;
    }
    @Override
    public TransferViewState.NoConnection.Builder mediaType(@Nullable String mediaType) {
      this.mediaType = mediaType;
      return this;
    }
    @Override
    public TransferViewState.NoConnection.Builder thumbnailPath(@Nullable String thumbnailPath) {
      this.thumbnailPath = thumbnailPath;
      return this;
    }
    @Override
    public TransferViewState.NoConnection.Builder subtitle(@Nullable String subtitle) {
      this.subtitle = subtitle;
      return this;
    }
    /**
     * Snapshots the current values into a new immutable instance; further setter calls affect only
     * later builds.
     */
    @Override
    public TransferViewState.NoConnection build() {
      return new AutoValue_TransferViewState_NoConnection(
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
