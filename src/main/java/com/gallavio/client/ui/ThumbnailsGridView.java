/*
 * Declares a thumbnail view that can be laid out as a list, grid or mosaic, exposing its
 * controller and hooks for refreshing, back handling, the empty state and running work on the UI
 * thread.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.monitor.Monitorable;

public interface ThumbnailsGridView extends Monitorable, Scrollable, Widget {

    enum LayoutType {
        List,
        Grid,
        Mosaic;

        /**
         * Maps a stored ordinal back to its layout; an unknown ordinal returns null.
         */
        public static LayoutType fromOrdinal(int ordinal) {
            if (List.ordinal()==ordinal) return List;
            if (Grid.ordinal()==ordinal) return Grid;
            if (Mosaic.ordinal()==ordinal) return Mosaic;
            return null;
        }

    }

    ThumbnailsGridViewController getController();

    void updateRecyclerView();

    String getSearchFromFilter();

    boolean onBackPressed();

    void runOnUIThread(Runnable runnable);

    /**
     * Show or hide empty recycler view UI depending on recycler view number of items
     */
    void updateEmptyView(boolean hasItems);
}
