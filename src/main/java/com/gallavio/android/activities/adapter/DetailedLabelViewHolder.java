/*
 * View holder for album cards that adds date-range and count text views to LabelViewHolder; the
 * shared-flag override only calls the base.
 */
package com.gallavio.android.activities.adapter;

import android.view.View;
import android.widget.TextView;

public class DetailedLabelViewHolder extends LabelViewHolder {
    public TextView itemsRangeDates;
    public TextView countView;

    public DetailedLabelViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setIsSharedLabel(boolean isSharedLabel) {
        super.setIsSharedLabel(isSharedLabel);
    }
}
