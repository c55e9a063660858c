package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;

import java.util.HashMap;
import java.util.Map;

/**
 * Logic of a pager of tabs over one plugin. Subclasses say which pages there are; this class keeps
 * the pages the pager created, by position.
 */
public abstract class AbstractSourcePagerViewController {

    protected final RefreshablePlugin refreshablePlugin;
    protected final Localization localization;

    private final Map<Integer, Object> pages = new HashMap<>();

    public AbstractSourcePagerViewController(RefreshablePlugin refreshablePlugin, Localization localization) {
        this.refreshablePlugin = refreshablePlugin;
        this.localization = localization;
    }

    /**
     * Builds the page (a platform widget) shown at the position.
     */
    public abstract Object createPageAtPosition(int position);

    public abstract int getItemsCount();

    public abstract String getPageTitleAtPosition(int position);

    public abstract int getInitialItem();

    public abstract ThumbnailsGridView getAllTabView();

    public abstract boolean onBackPressed(int position);

    /**
     * Positions of the tabs that support the search by text.
     */
    public abstract int[] getItemWithSearch();

    public abstract int getTotalElementCount();

    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    /**
     * Records the page the pager holds at the position (created or restored).
     */
    public void setPageAtPosition(int position, Object page) {
        pages.put(position, page);
    }

    public Widget getWidgetAt(int position) {
        Object page = pages.get(position);
        return page instanceof Widget ? (Widget) page : null;
    }

    public ThumbnailsGridView getTabViewAt(int position) {
        Object page = pages.get(position);
        return page instanceof ThumbnailsGridView ? (ThumbnailsGridView) page : null;
    }

    public void onPageSelected(int position) {
        resumeTabAtPosition(position);
    }

    public void resumeTabAtPosition(int position) {
        Widget widget = getWidgetAt(position);
        if (widget != null) {
            widget.resume();
        }
    }

    /**
     * Redraws the item lists of every grid page.
     */
    public void updateTabRecyclerView() {
        for (Object page : pages.values()) {
            if (page instanceof ThumbnailsGridView) {
                ((ThumbnailsGridView) page).updateRecyclerView();
            }
        }
    }
}
