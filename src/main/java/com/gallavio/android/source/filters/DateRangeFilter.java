/*
 * Wraps a DateRange as the DATE_RANGE view filter. Its action bar title is the range built from
 * the filter's start and end dates, formatted by the localization.
 */
package com.gallavio.android.source.filters;

import com.gallavio.client.engine.DateRange;
import com.gallavio.client.localization.Localization;

public class DateRangeFilter extends AndroidViewFilter<DateRange> {

    public DateRangeFilter(DateRange filter) {
        super(filter);
    }

    @Override
    public ID getFilterId() {
        return ID.DATE_RANGE;
    }

    @Override
    public String getActionBarTitle(Localization localization) {
        return localization.getRangeDateFormattedLikeOSSettingsForCover(filter.getStartDate(), filter.getEndDate());
    }
}
