/*
 * Wraps a Boolean as the FAVORITE view filter. Its title is a fixed localized label, the same
 * whichever value the Boolean holds.
 */
package com.gallavio.android.source.filters;

import com.gallavio.client.localization.Localization;

public class ViewFavoriteFilter extends AndroidViewFilter<Boolean> {

    public ViewFavoriteFilter(Boolean filter) {
        super(filter);
    }

    @Override
    public ID getFilterId() {
        return ID.FAVORITE;
    }

    @Override
    public String getActionBarTitle(Localization localization) {
        return localization.getLanguage("search_suggestion_type__favorite");
    }
}
