/*
 * Describes one transfer item's name, size, media type and thumbnail path as an immutable
 * AutoValue class.
 */
package com.gallavio.client.ui.transfer;

import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class TransferItemInfo {

    @Nullable
    public abstract String name();
    @Nullable
    public abstract Long size();
    @Nullable
    public abstract String mediatype();
    @Nullable
    public abstract String thumbnailPath();

    /**
     * Every property is nullable, so build() succeeds even when no setter was called, leaving all
     * four values null.
     */
    @AutoValue.Builder
    abstract static class Builder {
        abstract Builder name(String name);
        abstract Builder size(Long size);
        abstract Builder mediatype(String mediatype);
        abstract Builder thumbnailPath(String thumbnailPath);
        abstract TransferItemInfo build();
    }
}
