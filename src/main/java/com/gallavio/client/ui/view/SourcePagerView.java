package com.gallavio.client.ui.view;

import com.gallavio.client.monitor.Monitorable;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.Scrollable;
import com.gallavio.client.ui.ThumbnailsGridView;

/**
 * A tab of pages of one source. As a tab of the main screen it may take the back press, and it
 * scrolls and reports its session as its current page does.
 */
public interface SourcePagerView extends RefreshablePluginView, Scrollable, Monitorable {

    RefreshablePlugin getRefreshablePlugin();

    String getReportActivityName();

    ThumbnailsGridView getAllTabView();

    ThumbnailsGridView getCurrentTabView();

    void setCurrentTab(int position);
}
