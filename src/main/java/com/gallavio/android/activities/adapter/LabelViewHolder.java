/*
 * Base view holder for label rows: adapters fill in its public view references and the label id of
 * the current bind, and it keeps a shared flag that defaults to false.
 */
package com.gallavio.android.activities.adapter;

import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gallavio.client.ui.view.ThumbnailView;

public class LabelViewHolder extends RecyclerView.ViewHolder {
    public ThumbnailView coverView;
    public TextView titleView;
    public ActionMenuView menuView;
    /**
     * Rewritten on each bind; background work compares against it to tell whether the holder has
     * since been rebound.
     */
    public long labelId;
    private boolean isSharedLabel = false;

    public LabelViewHolder(View itemView) {
        super(itemView);
    }

    public void setIsSharedLabel(boolean isSharedLabel) {
        this.isSharedLabel = isSharedLabel;
    }
    public boolean isSharedLabel() {
        return this.isSharedLabel;
    }
}
