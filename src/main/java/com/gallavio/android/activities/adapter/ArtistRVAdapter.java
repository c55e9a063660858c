package com.gallavio.android.activities.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.gallavio.android.mediatype.audio.ArtistRowThumbnailView;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The artists of the music source: one ArtistRowThumbnailView per row of the controller's artist
 * cursor (one row per artist, with its track count).
 */
public class ArtistRVAdapter extends MediaMetadataRVAdapter {

    private static final String ARTIST_VIEW_TYPE_STRING = "artist_row_view";
    private static final int ARTIST_VIEW_TYPE = 43;

    private static final Map<String, Integer> PLUGIN_TO_VIEW_TYPE_MAP = new HashMap<>();

    static {
        PLUGIN_TO_VIEW_TYPE_MAP.put(ARTIST_VIEW_TYPE_STRING, ARTIST_VIEW_TYPE);
    }

    private final FullSourceViewController mController;

    public ArtistRVAdapter(FullSourceViewController controller,
                           ThumbnailViewFactoryProvider thumbnailViewFactoryProvider,
                           ThumbnailViewBinder thumbnailBinder,
                           MetadataSectionFactory metadataSectionFactory,
                           boolean useAsync) {
        super(thumbnailViewFactoryProvider, thumbnailBinder, metadataSectionFactory, useAsync);
        mController = controller;
    }

    /**
     * Artist rows have a view type of their own, so they never share holders with the tracks
     * shown by the other adapters of the same list. The rows are built in the list's activity.
     */
    @Override
    public MediaThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MediaThumbnailViewHolder(createArtistRowView((Activity) parent.getContext()));
    }

    /**
     * Not used: the artist row does not depend on a media type factory (see onCreateViewHolder).
     */
    @Override
    protected ThumbnailView createViewFromFactory(ThumbnailViewFactory f) {
        throw new UnsupportedOperationException("Artist rows are created by onCreateViewHolder");
    }

    private ThumbnailView createArtistRowView(Activity activity) {
        return new ArtistRowThumbnailView(activity, mController);
    }

    @Override
    public int getItemViewType(int position) {
        return ARTIST_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return PLUGIN_TO_VIEW_TYPE_MAP.size();
    }

    @Override
    public MultipleRVAdapterWrapper.ViewTypeMap getViewTypeMap() {
        return new MultipleRVAdapterWrapper.ViewTypeMap(PLUGIN_TO_VIEW_TYPE_MAP);
    }
}
