/*
 * Keeps all of MediaMetadataRVAdapter's behaviour and only picks the view: each media type's
 * factory is asked for its grid variant of the thumbnail.
 */
package com.gallavio.android.activities.adapter;

import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;

/**
 * GridMediaMetadataRVAdapter displays the media items as a grid of thumbnails
 */
public class GridMediaMetadataRVAdapter extends MediaMetadataRVAdapter {

    public GridMediaMetadataRVAdapter(ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
                                      ThumbnailViewBinder thumbnailBinder,
                                      MetadataSectionFactory metadataSectionFactory,
                                      boolean useAsync) {
        super(thumbnailViewFactoryProvider, thumbnailBinder, metadataSectionFactory, useAsync);
    }

    @Override
    protected ThumbnailView createViewFromFactory(ThumbnailViewFactory f) {
        // The factory decides the concrete view class, and this adapter only chooses the grid
        // variant.
        return f.createGridThumbnailView();
    }
}
