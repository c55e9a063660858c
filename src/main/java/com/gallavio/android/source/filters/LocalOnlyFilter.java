/*
 * Wraps a Boolean filter value and tags it with the LOCAL_ONLY filter id.
 */
package com.gallavio.android.source.filters;

public class LocalOnlyFilter extends AndroidViewFilter<Boolean> {

    public LocalOnlyFilter(Boolean filter) {
        super(filter);
    }

    @Override
    public ID getFilterId() {
        return ID.LOCAL_ONLY;
    }
}
