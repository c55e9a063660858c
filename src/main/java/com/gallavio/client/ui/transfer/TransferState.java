/*
 * Holds the transfer model state as an immutable AutoValue value: a required status plus an
 * optional item count, item info and progress. Changes go through toBuilder: copy, set, then
 * build.
 */
package com.gallavio.client.ui.transfer;

import android.support.annotation.Nullable;

import com.gallavio.client.engine.Progress;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class TransferState {

    /**
     * Sets only status; the count, item info and progress stay null.
     */
    public static final TransferState fromStatus(TransferStatus status) {

        return new AutoValue_TransferState.Builder()
                .status(status)
                .build();
    }

    /**
     * Not nullable, so AutoValue refuses to build a state without it.
     */
    public abstract TransferStatus status();

    @Nullable
    public abstract Integer itemsCount();

    @Nullable
    public abstract TransferItemInfo itemInfo();

    @Nullable
    public abstract Progress progress();

    public abstract Builder toBuilder();

    @AutoValue.Builder
    abstract static class Builder {
        abstract Builder status(TransferStatus status);
        abstract Builder itemsCount(Integer itemsCount);
        abstract Builder itemInfo(TransferItemInfo itemInfo);
        abstract Builder progress(Progress progress);
        abstract TransferState build();
    }
}
