/*
 * Lays media items out as list rows. The base adapter picks the thumbnail view factory for each
 * row's media type and calls createViewFromFactory, while binding, view types and sections stay
 * with the base adapter.
 */
package com.gallavio.android.activities.adapter;

import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;

/**
 * ListMediaMetadataRVAdapter displays the media items as a list of thumbnails
 */
public class ListMediaMetadataRVAdapter extends MediaMetadataRVAdapter {

    public ListMediaMetadataRVAdapter(ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
                                      ThumbnailViewBinder thumbnailBinder,
                                      MetadataSectionFactory metadataSectionFactory,
                                      boolean useAsync) {
        super(thumbnailViewFactoryProvider, thumbnailBinder, metadataSectionFactory, useAsync);
    }

    @Override
    protected ThumbnailView createViewFromFactory(ThumbnailViewFactory f) {
        // This runs for every new view holder, so each row built for this adapter uses the list
        // layout of its media type.
        return f.createListThumbnailView();
    }
}
