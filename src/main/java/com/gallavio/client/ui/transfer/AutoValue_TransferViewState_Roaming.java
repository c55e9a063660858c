/*
 * Holds one immutable snapshot of a roaming transfer's display fields: the six shared with the
 * other view states plus a subtitle. Instances come only from the nested Builder, whose build()
 * copies its current values into a new object. Its copying constructor lets a caller take an
 * existing Roaming, change one field such as subtitle, and rebuild. Equality and hashing cover all
 * seven fields.
 */
package com.gallavio.client.ui.transfer;

import android.support.annotation.Nullable;

final class AutoValue_TransferViewState_Roaming extends TransferViewState.Roaming {

  private final String title;
  private final String details;
  private final String fileName;
  private final Long fileSize;
  private final String mediaType;
  private final String thumbnailPath;
  /**
   * This seventh field is absent from Pending; like the others it is final, nullable and stored
   * without checks.
   */
  private final String subtitle;

  /**
   * Private, so the nested Builder is the only way to create an instance.
   */
  private AutoValue_TransferViewState_Roaming(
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
    // Prints every field including subtitle and shows null fields as null, so a state with nothing
    // set prints seven null entries.
    return "Roaming{"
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
    // Matches any TransferViewState.Roaming and compares it through its accessors. Each field is
    // equal when both sides are null or when equals holds, and subtitle is compared last, so a
    // difference in any earlier field ends the check sooner.
    if (o instanceof TransferViewState.Roaming) {
      TransferViewState.Roaming that = (TransferViewState.Roaming) o;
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
    // Multiplies by 1000003 and XORs in each field's hash seven times, with null counting as 0 and
    // overflow wrapping. The extra round for subtitle means a Roaming and a Pending with the same
    // six values will generally hash differently, and a null subtitle still costs one more
    // multiply.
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
    h ^= (subtitle == null) ? 0 : subtitle.hashCode();
    return h;
  }

  /**
   * Holds mutable, unsynchronized copies of the seven fields; setters return this so they chain,
   * and any field left unset stays null after build().
   */
  static final class Builder extends TransferViewState.Roaming.Builder {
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
     * Copies all seven fields from source, subtitle included; passing null fails on the first
     * accessor call.
     */
    Builder(TransferViewState.Roaming source) {
      this.title = source.title();
      this.details = source.details();
      this.fileName = source.fileName();
      this.fileSize = source.fileSize();
      this.mediaType = source.mediaType();
      this.thumbnailPath = source.thumbnailPath();
      this.subtitle = source.subtitle();
    }
    @Override
    public TransferViewState.Roaming.Builder title(@Nullable String title) {
      this.title = title;
      return this;
    }
    @Override
    public TransferViewState.Roaming.Builder details(@Nullable String details) {
      this.details = details;
      return this;
    }
    @Override
    public TransferViewState.Roaming.Builder fileName(@Nullable String fileName) {
      this.fileName = fileName;
      return this;
    }
    @Override
    public TransferViewState.Roaming.Builder fileSize(@Nullable Long fileSize) {
      this.fileSize = fileSize;
      return this;
    }
    @Override
    public TransferViewState.Roaming.Builder mediaType(@Nullable String mediaType) {
      this.mediaType = mediaType;
      return this;
    }
    @Override
    public TransferViewState.Roaming.Builder thumbnailPath(@Nullable String thumbnailPath) {
      this.thumbnailPath = thumbnailPath;
      return this;
    }
    @Override
    public TransferViewState.Roaming.Builder subtitle(@Nullable String subtitle) {
      this.subtitle = subtitle;
      return this;
    }
    @Override
    public TransferViewState.Roaming build() {
      return new AutoValue_TransferViewState_Roaming(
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
