/*
 * Models the NeedWifi transfer state as an immutable holder of seven nullable display values that
 * compares, hashes and prints by those values. A Builder collects values through chained setters,
 * and build() hands them to the private constructor, which keeps them in final fields. A second
 * Builder constructor seeds itself from an existing state, so one value can be changed while the
 * others are carried over. No field is required or validated.
 */
package com.gallavio.client.ui.transfer;

import android.support.annotation.Nullable;

/**
 * Only the nested Builder can reach the private constructor, so each instance comes out of
 * build().
 */
final class AutoValue_TransferViewState_NeedWifi extends TransferViewState.NeedWifi {

  private final String title;
  private final String details;
  private final String fileName;
  /**
   * Kept as a boxed Long so that a missing size is null rather than 0; the two are not equal under
   * equals().
   */
  private final Long fileSize;
  private final String mediaType;
  private final String thumbnailPath;
  private final String subtitle;

  /**
   * Assigns each argument as given, with no null checks or normalisation.
   */
  private AutoValue_TransferViewState_NeedWifi(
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
    // Uses the field values directly, so nulls appear as null, for example NeedWifi{title=null,
    // ...}.
    return "NeedWifi{"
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
    // Compares against any object of the abstract NeedWifi type through its accessors, so equality
    // depends on the values alone and not on which implementation holds them.
    if (o instanceof TransferViewState.NeedWifi) {
      TransferViewState.NeedWifi that = (TransferViewState.NeedWifi) o;
      // Each of the seven pairs must be both null, or non-null and equal by equals(); the first
      // mismatch stops the chain and returns false.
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
    // Multiplies by 1000003 before XOR-ing in each field's hash, in the same order equals() uses,
    // with 0 for null, so equal objects always hash the same. Int overflow wraps without error.
    // Example: title "b" (hash 98) gives 1000003 ^ 98 = 999969 after the first XOR.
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
   * Holds values without checks; setters return this for chaining, and unset fields stay null
   * through build().
   */
  static final class Builder extends TransferViewState.NeedWifi.Builder {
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
     * Reads every value from the given state, so changing one setter and calling build() yields a
     * copy that differs only in that field.
     */
    Builder(TransferViewState.NeedWifi source) {
      this.title = source.title();
      this.details = source.details();
      this.fileName = source.fileName();
      this.fileSize = source.fileSize();
      this.mediaType = source.mediaType();
      this.thumbnailPath = source.thumbnailPath();
      this.subtitle = source.subtitle();
    }
    @Override
    public TransferViewState.NeedWifi.Builder title(@Nullable String title) {
      this.title = title;
      return this;
    }
    @Override
    public TransferViewState.NeedWifi.Builder details(@Nullable String details) {
      this.details = details;
      return this;
    }
    @Override
    public TransferViewState.NeedWifi.Builder fileName(@Nullable String fileName) {
      this.fileName = fileName;
      return this;
    }
    @Override
    public TransferViewState.NeedWifi.Builder fileSize(@Nullable Long fileSize) {
      this.fileSize = fileSize;
      return this;
    }
    @Override
    public TransferViewState.NeedWifi.Builder mediaType(@Nullable String mediaType) {
      this.mediaType = mediaType;
      return this;
    }
    @Override
    public TransferViewState.NeedWifi.Builder thumbnailPath(@Nullable String thumbnailPath) {
      this.thumbnailPath = thumbnailPath;
      return this;
    }
    @Override
    public TransferViewState.NeedWifi.Builder subtitle(@Nullable String subtitle) {
      this.subtitle = subtitle;
      return this;
    }
    /**
     * Each call creates a fresh immutable instance from the current values, so the Builder stays
     * usable afterwards and earlier results are unaffected.
     */
    @Override
    public TransferViewState.NeedWifi build() {
      return new AutoValue_TransferViewState_NeedWifi(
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
