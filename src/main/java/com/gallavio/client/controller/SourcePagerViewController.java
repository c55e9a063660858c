/*
 * Lays out a source pager from what the source plugin can build. The all-items tab is always at
 * position 0. The sets tab is at 1 only when the plugin returns a labels view. The artists tab
 * comes next when the plugin returns an artists widget. The constructor fixes this layout once by
 * probing both factory methods, and page creation, titles and count then follow it. Titles are
 * localized with the plugin's tag.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * Pager of a source: the "All" tab with every item, when the source has labels the "Sets" tab
 * with its albums and, when the source has artists (music), the "Artists" tab after them.
 */
public class SourcePagerViewController extends AbstractSourcePagerViewController {

    private static final int ALL_TAB = 0;
    private static final int SETS_TAB = 1;

    private final SourcePlugin sourcePlugin;
    private final boolean hasSetsTab;
    /**
     * Position of the artists tab, or -1 when there is none. For example, labels and artists give
     * 2, and artists alone give 1.
     */
    private final int artistsTab;

    public SourcePagerViewController(RefreshablePlugin refreshablePlugin, Controller controller) {
        super(refreshablePlugin, controller.getLocalization());
        // The refreshable plugin must also be a SourcePlugin, or this cast throws
        // ClassCastException.
        this.sourcePlugin = (SourcePlugin) refreshablePlugin;
        // The view is built here only to test for null. createPageAtPosition calls the factory
        // again to get the real page.
        this.hasSetsTab = sourcePlugin.createSourceLabelsView() != null;
        this.artistsTab = sourcePlugin.createArtistsWidget() != null ? (hasSetsTab ? 2 : 1) : -1;
    }

    @Override
    public Object createPageAtPosition(int position) {
        // This is tested before the switch because artistsTab can be 1. Without a sets tab,
        // position 1 would otherwise match SETS_TAB and return the null labels view.
        if (position == artistsTab) {
            return sourcePlugin.createArtistsWidget();
        }
        switch (position) {
            case ALL_TAB:
                return refreshablePlugin.createSourceDetailedWidget();
            case SETS_TAB:
                return sourcePlugin.createSourceLabelsView();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // For example, sets and artists give 2 + 1 = 3, while neither gives 1 + 0 = 1.
        return (hasSetsTab ? 2 : 1) + (artistsTab != -1 ? 1 : 0);
    }

    @Override
    public String getPageTitleAtPosition(int position) {
        if (position == artistsTab) {
            return localization.getLanguageWithSource("sourcepagerview_artists", refreshablePlugin.getTag());
        }
        switch (position) {
            case ALL_TAB:
                return localization.getLanguageWithSource("sourcepagerview_all", refreshablePlugin.getTag());
            case SETS_TAB:
                return localization.getLanguageWithSource("sourcepagerview_sets", refreshablePlugin.getTag());
        }
        return null;
    }

    @Override
    public int getInitialItem() {
        return ALL_TAB;
    }

    @Override
    public ThumbnailsGridView getAllTabView() {
        return getTabViewAt(ALL_TAB);
    }

    @Override
    public boolean onBackPressed(int position) {
        ThumbnailsGridView gridView = getTabViewAt(position);
        return gridView != null && gridView.onBackPressed();
    }

    @Override
    public int[] getItemWithSearch() {
        return new int[]{ALL_TAB};
    }

    @Override
    public int getTotalElementCount() {
        // Any failure while reading the metadata table is reported as zero items.
        try {
            return sourcePlugin.getMetadataTable().getSize();
        } catch (Exception e) {
            return 0;
        }
    }
}
