/*
 * Wraps a Boolean as the SHARED view filter. Its title is a fixed localized label, whichever value
 * the Boolean holds.
 */
package com.gallavio.android.source.filters;

import com.gallavio.client.localization.Localization;

public class ViewSharedFilter extends AndroidViewFilter<Boolean> {

    public ViewSharedFilter(Boolean filter) {
        super(filter);
    }

    @Override
    public ID getFilterId() {
        return ID.SHARED;
    }

    @Override
    public String getActionBarTitle(Localization localization) {
        return localization.getLanguage("search_suggestion_type__shared");
    }
}
