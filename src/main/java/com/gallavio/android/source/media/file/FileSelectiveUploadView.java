package com.gallavio.android.source.media.file;

import com.gallavio.android.activities.AndroidSourceSelectiveUploadView;
import com.gallavio.client.ui.ThumbnailsGridView;

public class FileSelectiveUploadView extends AndroidSourceSelectiveUploadView {

    public FileSelectiveUploadView() {
        setRefreshablePlugin(256);
        setHasOptionsMenu(true);
    }

    @Override
    public ThumbnailsGridView.LayoutType getLayoutType() {
        return ThumbnailsGridView.LayoutType.List;
    }
}
