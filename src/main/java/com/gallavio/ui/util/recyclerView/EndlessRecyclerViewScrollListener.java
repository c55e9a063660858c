/*
 * Scroll listener that calls onLoadMore when the user nears the end of the list, then waits for
 * the item count to grow before it can fire again. Each scroll compares the layout manager's item
 * count with the count seen last time. A drop in the count resets that baseline, and an empty list
 * re-arms the wait. Growth in the count ends the wait. Once not waiting, the last visible position
 * plus the threshold reaching the total triggers a load.
 */
package com.gallavio.ui.util.recyclerView;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Supports infinite scroll: requests more data through {@link #onLoadMore()} once the last
 * visible item comes within the threshold of the end of the list.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Number of items from the end at which loading starts. For the grid and staggered
     * constructors it is columnsNumber times the span count.
     */
    private int visibleThreshold;
    /**
     * Item count seen when the last load finished. It is the baseline that growth is measured
     * against.
     */
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so the first time items appear, that rise is treated as a finished load rather
     * than starting one straight away.
     */
    private boolean loading = true;
    private RecyclerView.LayoutManager layoutManager;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager, int columnsNumber) {
        this.layoutManager = layoutManager;
        // For example, columnsNumber 2 with 3 spans gives a threshold of 6 items.
        visibleThreshold = columnsNumber * layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, int visibleThreshold) {
        this.layoutManager = layoutManager;
        this.visibleThreshold = visibleThreshold;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager, int columnsNumber) {
        this.layoutManager = layoutManager;
        visibleThreshold = columnsNumber * layoutManager.getSpanCount();
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = getLastVisibleItemPosition();

        // A smaller count means the data was replaced or cleared, so the baseline is lowered to
        // match it. An empty list also re-enters the waiting state until items arrive.
        if (totalItemCount < previousTotalItemCount) {
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // Any rise above the baseline means the requested page has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // For example, last visible position 14, threshold 6 and 20 items: 14 + 6 = 20 >= 20, so
        // more data is requested. Loading is then set to block repeat calls until the count grows.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) >= totalItemCount) {
            onLoadMore();
            loading = true;
        }
    }

    // Returns the last item position visible to the recyclerView, regardless of which layout manager is used
    private int getLastVisibleItemPosition() {

        int lastVisibleItemPosition = 0;
        // The staggered manager reports one last position per span, so it needs its own branch.
        // Any other manager type falls through and yields 0.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            // Passing null lets the manager allocate the array, which has one entry per span.
            int[] lastVisibleItemPositions = staggeredGridLayoutManager
                    .findLastVisibleItemPositions(null);
            // get maximum element within the list
            lastVisibleItemPosition = getMaxValue(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            lastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
        }
        return lastVisibleItemPosition;
    }

    /**
     * Returns the largest position in the array; an empty array gives 0.
     */
    private int getMaxValue(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    public abstract void onLoadMore();
}
