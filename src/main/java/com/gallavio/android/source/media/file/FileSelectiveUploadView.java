/*
 * Selective-upload view of the files source. It is bound to the files refreshable plugin, declares
 * that it adds to the options menu, and lays items out as a list rather than a grid.
 */
package com.gallavio.android.source.media.file;

import com.gallavio.android.activities.AndroidSourceSelectiveUploadView;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.ui.ThumbnailsGridView;

public class FileSelectiveUploadView extends AndroidSourceSelectiveUploadView {

    public FileSelectiveUploadView() {
        setRefreshablePlugin(RefreshablePluginManager.FILES_ID);
        setHasOptionsMenu(true);
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }
}
