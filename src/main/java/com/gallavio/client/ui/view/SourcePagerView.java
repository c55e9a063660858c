package com.gallavio.client.ui.view;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.ThumbnailsGridView;

public interface SourcePagerView {

    RefreshablePlugin getRefreshablePlugin();

    String getReportActivityName();

    ThumbnailsGridView getAllTabView();

    ThumbnailsGridView getCurrentTabView();

    void setCurrentTab(int position);
}
