/*
 * Exposes a RecyclerView adapter as a MediaSetView, reporting the adapter's item ids as items and
 * its item count as the count.
 */
package com.gallavio.android.controller;

import android.support.v7.widget.RecyclerView;

import com.gallavio.client.source.MediaSetView;

public class AdapterMediaSetView implements MediaSetView {

    private final RecyclerView.Adapter adapter;

    public AdapterMediaSetView(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Long getItemAt(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getCount() {
        return adapter.getItemCount();
    }
}
