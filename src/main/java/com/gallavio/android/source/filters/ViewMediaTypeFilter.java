package com.gallavio.android.source.filters;

import com.gallavio.client.localization.Localization;

public class ViewMediaTypeFilter extends AndroidViewFilter<String> {

    public ViewMediaTypeFilter(String filter) {
        super(filter);
    }

    @Override
    public ID getFilterId() {
        return ID.MEDIA_TYPE;
    }

    @Override
    public String getActionBarTitle(Localization localization) {
        // The key is made of the media type, e.g. "video" gives "search_suggestion_type__video".
        return localization.getLanguage("search_suggestion_type__" + filter);
    }
}
