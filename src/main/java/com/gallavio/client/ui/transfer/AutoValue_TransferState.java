/*
 * Immutable snapshot of a transfer: a required status plus optional item info, progress and item
 * count. The nested Builder is the only way to create one, and it refuses to build without a
 * status. That guarantee lets equals and hashCode use status without null checks. toBuilder copies
 * all four values into a new Builder, so a caller can derive a changed state while the original
 * stays intact.
 */
package com.gallavio.client.ui.transfer;

import android.support.annotation.Nullable;

import com.gallavio.client.engine.Progress;

final class AutoValue_TransferState extends TransferState {

  /**
   * Never null in a built instance, because build rejects a missing status.
   */
  private final TransferStatus status;
  private final TransferItemInfo itemInfo;
  private final Progress progress;
  private final Integer itemsCount;

  private AutoValue_TransferState(
      TransferStatus status,
      @Nullable TransferItemInfo itemInfo,
      @Nullable Progress progress,
      @Nullable Integer itemsCount) {
    this.status = status;
    this.itemInfo = itemInfo;
    this.progress = progress;
    this.itemsCount = itemsCount;
  }

  @Override
  public TransferStatus status() {
    return status;
  }

  @Nullable
  @Override
  public TransferItemInfo itemInfo() {
    return itemInfo;
  }

  @Nullable
  @Override
  public Progress progress() {
    return progress;
  }

  @Nullable
  @Override
  public Integer itemsCount() {
    return itemsCount;
  }

  @Override
  public String toString() {
    return "TransferState{"
        + "status=" + status + ", "
        + "itemInfo=" + itemInfo + ", "
        + "progress=" + progress + ", "
        + "itemsCount=" + itemsCount
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TransferState) {
      TransferState that = (TransferState) o;
      // status is compared directly. The other three fields match when both are null or equal, and
      // they are read through accessors, so any TransferState with the same values is equal.
      return (this.status.equals(that.status()))
           && ((this.itemInfo == null) ? (that.itemInfo() == null) : this.itemInfo.equals(that.itemInfo()))
           && ((this.progress == null) ? (that.progress() == null) : this.progress.equals(that.progress()))
           && ((this.itemsCount == null) ? (that.itemsCount() == null) : this.itemsCount.equals(that.itemsCount()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiply by 1000003, then XOR in the next field's hash, for all four fields in declaration
    // order; a null adds 0 and overflow wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    h$ ^= (itemInfo == null) ? 0 : itemInfo.hashCode();
    h$ *= 1000003;
    h$ ^= (progress == null) ? 0 : progress.hashCode();
    h$ *= 1000003;
    h$ ^= (itemsCount == null) ? 0 : itemsCount.hashCode();
    return h$;
  }

  @Override
  public TransferState.Builder toBuilder() {
    return new AutoValue_TransferState.Builder(this);
  }

  static final class Builder extends TransferState.Builder {
    private TransferStatus status;
    private TransferItemInfo itemInfo;
    private Progress progress;
    private Integer itemsCount;
    /**
     * Leaves status null; status(...) must be called before build or build throws.
     */
    Builder() {
    }
    Builder(TransferState source) {
      this.status = source.status();
      this.itemInfo = source.itemInfo();
      this.progress = source.progress();
      this.itemsCount = source.itemsCount();
    }
    @Override
    public TransferState.Builder status(TransferStatus status) {
      this.status = status;
      return this;
    }
    @Override
    public TransferState.Builder itemInfo(@Nullable TransferItemInfo itemInfo) {
      this.itemInfo = itemInfo;
      return this;
    }
    @Override
    public TransferState.Builder progress(@Nullable Progress progress) {
      this.progress = progress;
      return this;
    }
    @Override
    public TransferState.Builder itemsCount(@Nullable Integer itemsCount) {
      this.itemsCount = itemsCount;
      return this;
    }
    @Override
    public TransferState build() {
      // Missing property names are collected into one message. With status unset, the exception
      // text reads "Missing required properties: status".
      String missing = "";
      if (this.status == null) {
        missing += " status";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_TransferState(
          this.status,
          this.itemInfo,
          this.progress,
          this.itemsCount);
    }
  }

}
