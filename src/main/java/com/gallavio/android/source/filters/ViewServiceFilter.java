/*
 * Wraps a Service as the SERVICE view filter. The action bar title is the service's display name,
 * taken as is without localization.
 */
package com.gallavio.android.source.filters;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.Service;

public class ViewServiceFilter extends AndroidViewFilter<Service> {

    public ViewServiceFilter(Service filter) {
        super(filter);
    }

    @Override
    public ID getFilterId() {
        return ID.SERVICE;
    }

    @Override
    public String getActionBarTitle(Localization localization) {
        return filter.getDisplayName();
    }
}
