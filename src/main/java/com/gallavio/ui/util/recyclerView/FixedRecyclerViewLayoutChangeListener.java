/*
 * Column counts set by the caller and chosen by the current screen orientation, read fresh on each
 * call. Because the shared cached count is never read here, the zoom gesture's changes to it do
 * not alter the columns this listener applies.
 */
package com.gallavio.ui.util.recyclerView;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;

class FixedRecyclerViewLayoutChangeListener extends RecyclerViewLayoutChangeListener {

    private static final int DEFAULT_COLUMN_COUNT = 1;

    private final int columnCountPortrait;
    private final int columnCountLandscape;

    FixedRecyclerViewLayoutChangeListener(Activity activity, RecyclerView recyclerView,
                                          int columnCountPortrait, int columnCountLandscape) {
        super(activity, recyclerView);
        this.columnCountPortrait = columnCountPortrait;
        this.columnCountLandscape = columnCountLandscape;
    }

    @Override
    protected int getRecyclerViewSpansCount() {
        // The orientation is read from the activity's current resources, so after a rotation the
        // matching count is returned with no cached state to clear.
        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return columnCountLandscape;
            case Configuration.ORIENTATION_PORTRAIT:
                return columnCountPortrait;
            // Covers any orientation value other than portrait or landscape, such as undefined; it
            // gives one column.
            default:
                return DEFAULT_COLUMN_COUNT;
        }
    }
}
