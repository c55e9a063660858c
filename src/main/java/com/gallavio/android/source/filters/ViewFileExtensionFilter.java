/*
 * Wraps an ExtensionsFilter as the FILE_EXTENSION view filter. The action bar title is the
 * filter's own visible name, so it comes from the filter object rather than from the localization.
 */
package com.gallavio.android.source.filters;

import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.localization.Localization;

public class ViewFileExtensionFilter extends AndroidViewFilter<ExtensionsFilter> {

    public ViewFileExtensionFilter(ExtensionsFilter filter) {
        super(filter);
    }

    @Override
    public ID getFilterId() {
        return ID.FILE_EXTENSION;
    }

    @Override
    public String getActionBarTitle(Localization localization) {
        return filter.getVisibleName();
    }
}
