/*
 * A RecyclerView row holder that is bound to one item together with the current span count.
 */
package com.gallavio.ui.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void setCurrentItem(T model, int spanCount);
    public abstract T getCurrentItem();
}
