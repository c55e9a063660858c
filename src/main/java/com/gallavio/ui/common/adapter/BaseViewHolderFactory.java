/*
 * Builds the row holder for a parent view and item view type.
 */
package com.gallavio.ui.common.adapter;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

public interface BaseViewHolderFactory<T> {
    BaseViewHolder<T> createViewHolder(@NonNull ViewGroup parent, int viewType);
}
