package com.gallavio.android.activities.adapter;

/**
 * A list adapter that gives the view type and the section of each item.
 */
public interface SectionedAdapter extends SectionItem {

    int getItemViewType(int position);
}
