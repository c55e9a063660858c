/*
 * Generic RecyclerView adapter over a list it holds by reference. A factory creates the row
 * holders, and each bind passes the item at its position plus the current span count.
 */
package com.gallavio.ui.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public class RecyclerViewAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> implements SpannableAdapter {

    private final BaseViewHolderFactory<T> viewHolderFactory;
    private List<T> currentList;
    /**
     * Defaults to one column. setSpanCount does not refresh rows, so a new value reaches only
     * holders bound afterwards.
     */
    private int spanCount = 1;

    public RecyclerViewAdapter(List<T> currentList, BaseViewHolderFactory<T> viewHolderFactory) {
        this.currentList = currentList;
        this.viewHolderFactory = viewHolderFactory;
        this.currentList = currentList;
    }

    @Override
    public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewHolderFactory.createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<T> holder, int position) {
        holder.setCurrentItem(currentList.get(position), spanCount);
    }

    public T getItemAt(int position) {
        return currentList.get(position);
    }

    @Override
    public int getItemCount() {
        return currentList.size();
    }

    public void update(List<T> newList) {
        // Swaps the list reference and redraws every row, with no per-item diff.
        currentList = newList;
        notifyDataSetChanged();
    }

    @Override
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }
}
