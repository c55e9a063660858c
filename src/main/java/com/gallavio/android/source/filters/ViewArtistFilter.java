package com.gallavio.android.source.filters;

import com.gallavio.android.mediatype.audio.ArtistRowThumbnailView;
import com.gallavio.client.localization.Localization;

public class ViewArtistFilter extends AndroidViewFilter<String> {

    public ViewArtistFilter(String filter) {
        super(filter);
    }

    @Override
    public ID getFilterId() {
        return ID.ARTISTS;
    }

    @Override
    public String getActionBarTitle(Localization localization) {
        // The artist name is used as is, with no localized template; "" is the tracks without one.
        return filter.isEmpty() ? ArtistRowThumbnailView.VARIOUS_ARTISTS : filter;
    }
}
