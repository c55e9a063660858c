/*
 * Picks the column count from the list's measured width, and keeps it in the shared cached count
 * until the base class resets that cache. At 160 dip per thumbnail, a 400 dip wide list gives 400
 * / 160 = 2, which is raised to the grid default of 3; a 900 dip list gives 5.
 */
package com.gallavio.ui.util.recyclerView;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

class DynamicRecyclerViewLayoutChangeListener extends RecyclerViewLayoutChangeListener {

    DynamicRecyclerViewLayoutChangeListener(Activity activity, RecyclerView recyclerView) {
                super(activity, recyclerView);
    }

    @Override
    protected int getRecyclerViewSpansCount() {

        // The count is only recomputed while the cache holds -1. A count changed by a pinch
        // gesture therefore survives later layout passes, until a configuration change resets the
        // cache.
        if (currentRecyclerViewSpansCount == -1) {
            currentRecyclerViewSpansCount = (getRecyclerViewWidthDip() / getThumbDefaultSizeDip());
            currentRecyclerViewSpansCount = Math.max(currentRecyclerViewSpansCount,
                    getRecyclerViewSpansCountDefault());
        }

        return currentRecyclerViewSpansCount;
    }
}
