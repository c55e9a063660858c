/*
 * Holds one immutable snapshot of a running transfer's display fields: the six shared ones plus
 * the current Progress. The nested Builder is the only way to create it. Its copying constructor
 * lets a caller take the last Running state, set a newer progress and build a fresh instance while
 * the other fields carry over. Equality and hashing cover all seven fields.
 */
package com.gallavio.client.ui.transfer;

import android.support.annotation.Nullable;

import com.gallavio.client.engine.Progress;

final class AutoValue_TransferViewState_Running extends TransferViewState.Running {

  private final String title;
  private final String details;
  private final String fileName;
  private final Long fileSize;
  private final String mediaType;
  private final String thumbnailPath;
  /**
   * Stored as passed and nullable; equality and hashing defer to Progress.equals and
   * Progress.hashCode.
   */
  private final Progress progress;

  /**
   * Private; each argument is stored as passed, with no checks.
   */
  private AutoValue_TransferViewState_Running(
      @Nullable String title,
      @Nullable String details,
      @Nullable String fileName,
      @Nullable Long fileSize,
      @Nullable String mediaType,
      @Nullable String thumbnailPath,
      @Nullable Progress progress) {
    this.title = title;
    this.details = details;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.mediaType = mediaType;
    this.thumbnailPath = thumbnailPath;
    this.progress = progress;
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
  public Progress progress() {
    return progress;
  }

  @Override
  public String toString() {
    // Appends progress through its own toString, or null when unset.
    return "Running{"
        + "title=" + title + ", "
        + "details=" + details + ", "
        + "fileName=" + fileName + ", "
        + "fileSize=" + fileSize + ", "
        + "mediaType=" + mediaType + ", "
        + "thumbnailPath=" + thumbnailPath + ", "
        + "progress=" + progress
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any TransferViewState.Running through its accessors. Progress is compared last with
    // Progress.equals, so two states that differ only in progress are unequal whenever
    // Progress.equals says the values differ.
    if (o instanceof TransferViewState.Running) {
      TransferViewState.Running that = (TransferViewState.Running) o;
      return ((this.title == null) ? (that.title() == null) : this.title.equals(that.title()))
           && ((this.details == null) ? (that.details() == null) : this.details.equals(that.details()))
           && ((this.fileName == null) ? (that.fileName() == null) : this.fileName.equals(that.fileName()))
           && ((this.fileSize == null) ? (that.fileSize() == null) : this.fileSize.equals(that.fileSize()))
           && ((this.mediaType == null) ? (that.mediaType() == null) : this.mediaType.equals(that.mediaType()))
           && ((this.thumbnailPath == null) ? (that.thumbnailPath() == null) : this.thumbnailPath.equals(that.thumbnailPath()))
           && ((this.progress == null) ? (that.progress() == null) : this.progress.equals(that.progress()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Runs seven rounds of multiplying by 1000003 and XORing in a field hash, with null counting
    // as 0 and int overflow wrapping. Progress is the final round, and XOR with the same prior
    // value is one-to-one, so two states differing only in progress get different hashes exactly
    // when the progress hashes differ.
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
    h *= 1000003;
    h ^= (progress == null) ? 0 : progress.hashCode();
    return h;
  }

  /**
   * Mutable and unsynchronized; each setter returns this for chaining, and setting progress again
   * before build() just replaces the earlier value.
   */
  static final class Builder extends TransferViewState.Running.Builder {
    private String title;
    private String details;
    private String fileName;
    private Long fileSize;
    private String mediaType;
    private String thumbnailPath;
    private Progress progress;
    Builder() {
    }
    /**
     * Copies all seven fields from source, so building right after this yields a state equal to
     * source; source must not be null.
     */
    Builder(TransferViewState.Running source) {
      this.title = source.title();
      this.details = source.details();
      this.fileName = source.fileName();
      this.fileSize = source.fileSize();
      this.mediaType = source.mediaType();
      this.thumbnailPath = source.thumbnailPath();
      this.progress = source.progress();
    }
    @Override
    public TransferViewState.Running.Builder title(@Nullable String title) {
      this.title = title;
      return this;
    }
    @Override
    public TransferViewState.Running.Builder details(@Nullable String details) {
      this.details = details;
      return this;
    }
    @Override
    public TransferViewState.Running.Builder fileName(@Nullable String fileName) {
      this.fileName = fileName;
      return this;
    }
    @Override
    public TransferViewState.Running.Builder fileSize(@Nullable Long fileSize) {
      this.fileSize = fileSize;
      return this;
    }
    @Override
    public TransferViewState.Running.Builder mediaType(@Nullable String mediaType) {
      this.mediaType = mediaType;
      return this;
    }
    @Override
    public TransferViewState.Running.Builder thumbnailPath(@Nullable String thumbnailPath) {
      this.thumbnailPath = thumbnailPath;
      return this;
    }
    @Override
    public TransferViewState.Running.Builder progress(@Nullable Progress progress) {
      this.progress = progress;
      return this;
    }
    @Override
    public TransferViewState.Running build() {
      return new AutoValue_TransferViewState_Running(
          this.title,
          this.details,
          this.fileName,
          this.fileSize,
          this.mediaType,
          this.thumbnailPath,
          this.progress);
    }
  }

}
