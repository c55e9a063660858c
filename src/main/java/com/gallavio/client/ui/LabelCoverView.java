package com.gallavio.client.ui;

import com.gallavio.client.source.ThumbnailsProvider;

public interface LabelCoverView {

    void reloadLabel();

    /**
     * Shows the given cover image on top of the label's view.
     */
    void setCover(ThumbnailsProvider.ThumbnailInfo thumbnailInfo);
}
