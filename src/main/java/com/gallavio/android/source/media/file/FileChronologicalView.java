/*
 * Chronological view of the files source. The constructor binds it to the files refreshable
 * plugin, and items are always laid out as a list of rows rather than a grid.
 */
package com.gallavio.android.source.media.file;

import com.gallavio.android.activities.AndroidChronologicalSourceView;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.ThumbnailsGridView;

public class FileChronologicalView extends AndroidChronologicalSourceView {

    public FileChronologicalView() {
        setRefreshablePlugin(RefreshablePluginManager.FILES_ID);
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        // Files are always shown as rows
        return ThumbnailsGridView.LayoutType.List;
    }
}
