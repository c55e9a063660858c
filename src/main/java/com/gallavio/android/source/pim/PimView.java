package com.gallavio.android.source.pim;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.ui.Widget;

/**
 * The widget of a PIM source (contacts) in the main screen.
 */
public interface PimView extends Widget {

    RefreshablePlugin getRefreshablePlugin();
}
