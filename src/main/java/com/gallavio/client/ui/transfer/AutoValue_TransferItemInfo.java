/*
 * Immutable value holding a transfer item's name, size, media type and thumbnail path, any of
 * which may be null. Instances come only from the nested Builder, whose build passes its four
 * fields to the private constructor without checks. equals and hashCode both cover all four fields
 * and treat null as an ordinary value, so equal instances hash alike.
 */
package com.gallavio.client.ui.transfer;

import android.support.annotation.Nullable;

final class AutoValue_TransferItemInfo extends TransferItemInfo {

  private final String name;
  private final Long size;
  private final String mediatype;
  private final String thumbnailPath;

  private AutoValue_TransferItemInfo(
      @Nullable String name,
      @Nullable Long size,
      @Nullable String mediatype,
      @Nullable String thumbnailPath) {
    this.name = name;
    this.size = size;
    this.mediatype = mediatype;
    this.thumbnailPath = thumbnailPath;
  }

  @Nullable
  @Override
  public String name() {
    return name;
  }

  @Nullable
  @Override
  public Long size() {
    return size;
  }

  @Nullable
  @Override
  public String mediatype() {
    return mediatype;
  }

  @Nullable
  @Override
  public String thumbnailPath() {
    return thumbnailPath;
  }

  @Override
  public String toString() {
    // Null fields print as the text null.
    return "TransferItemInfo{"
        + "name=" + name + ", "
        + "size=" + size + ", "
        + "mediatype=" + mediatype + ", "
        + "thumbnailPath=" + thumbnailPath
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Reads the other object through its accessors, so any TransferItemInfo with the same four
    // values counts as equal; two nulls in the same field match.
    if (o instanceof TransferItemInfo) {
      TransferItemInfo that = (TransferItemInfo) o;
      return ((this.name == null) ? (that.name() == null) : this.name.equals(that.name()))
           && ((this.size == null) ? (that.size() == null) : this.size.equals(that.size()))
           && ((this.mediatype == null) ? (that.mediatype() == null) : this.mediatype.equals(that.mediatype()))
           && ((this.thumbnailPath == null) ? (that.thumbnailPath() == null) : this.thumbnailPath.equals(that.thumbnailPath()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For each field in declaration order, multiply by 1000003 and then XOR in that field's hash,
    // with null adding 0; int overflow wraps silently. Because order matters, swapping the name
    // and mediatype strings normally changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (name == null) ? 0 : name.hashCode();
    h$ *= 1000003;
    h$ ^= (size == null) ? 0 : size.hashCode();
    h$ *= 1000003;
    h$ ^= (mediatype == null) ? 0 : mediatype.hashCode();
    h$ *= 1000003;
    h$ ^= (thumbnailPath == null) ? 0 : thumbnailPath.hashCode();
    return h$;
  }

  static final class Builder extends TransferItemInfo.Builder {
    private String name;
    private Long size;
    private String mediatype;
    private String thumbnailPath;
    Builder() {
    }
    /**
     * Starts from an existing instance's values, so a caller can change a few fields and build a
     * new value.
     */
    Builder(TransferItemInfo source) {
      this.name = source.name();
      this.size = source.size();
      this.mediatype = source.mediatype();
      this.thumbnailPath = source.thumbnailPath();
    }
    @Override
    public TransferItemInfo.Builder name(@Nullable String name) {
      this.name = name;
      return this;
    }
    @Override
    public TransferItemInfo.Builder size(@Nullable Long size) {
      this.size = size;
      return this;
    }
    @Override
    public TransferItemInfo.Builder mediatype(@Nullable String mediatype) {
      this.mediatype = mediatype;
      return this;
    }
    @Override
    public TransferItemInfo.Builder thumbnailPath(@Nullable String thumbnailPath) {
      this.thumbnailPath = thumbnailPath;
      return this;
    }
    @Override
    public TransferItemInfo build() {
      return new AutoValue_TransferItemInfo(
          this.name,
          this.size,
          this.mediatype,
          this.thumbnailPath);
    }
  }

}
