/*
 * Folds incoming values into a new TransferState, choosing the field to replace by the value's
 * runtime type: Progress, item info, item count or status. Each step copies the state through
 * toBuilder, so the input state is never altered.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.engine.Progress;

public class TransferStateReducer {

    public static final TransferState initialState() {

        return new AutoValue_TransferState.Builder()
                .status(TransferStatus.Idle)
                .build();
    }

    public TransferState reduce(TransferState state, Object value) {

        if ( value instanceof Progress) {

            // The cast is what selects the private overload; without it the call would resolve
            // back to this method and recurse.
            return this.reduce(state, (Progress) value);
        }
        else if (value instanceof TransferItemInfo) {

            return this.reduce(state, (TransferItemInfo) value);
        }
        else if (value instanceof Integer) {

            return this.reduce(state, (Integer) value);
        }
        else if (value instanceof TransferStatus) {

            return this.reduce(state, (TransferStatus) value);
        }
        else {

            // Anything else, null included since instanceof is false for null, returns the same
            // state object.
            return state;
        }
    }

    private TransferState reduce(TransferState state, Progress progress) {

        return state.toBuilder()
                .progress(progress)
                .build();
    }

    private TransferState reduce(TransferState state, TransferItemInfo itemInfo) {

        return state.toBuilder()
                .itemInfo(itemInfo)
                .build();
    }

    private TransferState reduce(TransferState state, Integer itemsCount) {
        TransferState.Builder builder = state.toBuilder();
        // For example, a Running state with count 2, an item and a progress, given the value 0,
        // becomes Running with count 0 and a null item and progress.
        builder.itemsCount(itemsCount);
        // No items left: drop the progress and item of the last transfer
        if (itemsCount == 0) {
            builder.progress(null);
            builder.itemInfo(null);
        }
        return  builder.build();
    }

    private TransferState reduce(TransferState state, TransferStatus status) {

        return state.toBuilder()
                .status(status)
                .build();
    }
}
