/*
 * Wraps a Boolean filter value and tags it with the ALREADY_UPLOADED filter id.
 */
package com.gallavio.android.source.filters;

public class AlreadyUploadedFilter extends AndroidViewFilter<Boolean> {

    public AlreadyUploadedFilter(Boolean filter) {
        super(filter);
    }

    @Override
    public ID getFilterId() {
        return ID.ALREADY_UPLOADED;
    }
}
