/*
 * Keeps an ordered list of view filters, holding at most one filter per id as long as filters
 * arrive through addFilter, since ViewFilter.equals compares only ids. Filters can be looked up by
 * id or by their active flag. The list constructor stores the given list itself, so the caller and
 * this manager share one list.
 */
package com.gallavio.client.source.filters;

import java.util.ArrayList;
import java.util.List;

public class ViewFilterManager {
    private List<ViewFilter> mViewFilters;

    public ViewFilterManager () {
        mViewFilters = new ArrayList<ViewFilter>();
    }

    public ViewFilterManager (List<ViewFilter> viewfilterList) {
        mViewFilters = viewfilterList;
    }

    public void addFilter (ViewFilter filter) {
        if (filter == null) {
            return;
        }

        // contains uses id equality. Adding a filter whose id is already present swaps the new
        // instance in rather than adding a second one.
        if (!mViewFilters.contains(filter)) {
            mViewFilters.add(filter);
        } else {
            replaceFilter(filter);
        }
    }

    public void removeFilter (ViewFilter.ID filterId) {
        // An unknown id yields null, which is passed on to List.remove.
        removeFilter(getViewFilterById(filterId));
    }

    private void removeFilter (ViewFilter filter) {
        mViewFilters.remove(filter);
    }

    private void replaceFilter (ViewFilter filter) {
        // Drops the existing filter with the same id, then appends the new instance, so a replaced
        // filter moves to the end of the list.
        mViewFilters.remove(filter);
        mViewFilters.add(filter);
    }

    public ViewFilter getViewFilterById (ViewFilter.ID filterId) {
        for (ViewFilter filter : mViewFilters) {
            if (filter.getFilterId() == filterId) {
                return filter;
            }
        }
        return null;
    }

    /**
     * Returns the filter's wrapped value rather than the ViewFilter, or null when no filter has
     * the id.
     */
    public Object getFilterById (ViewFilter.ID filterId) {
        ViewFilter filter = getViewFilterById(filterId);
        if (filter == null) {
            return null;
        }

        if (mViewFilters.size() > 0) {
            return filter.getFilter();
        } else  {
            return null;
        }
    }

    public ViewFilter getActiveFilter() {
        // Returns the first active filter in list order. setActive does not deactivate other
        // filters.
        for (ViewFilter filter : mViewFilters) {
            if (filter.isActive()){
                return filter;
            }
        }
        return null;
    }

    public void resetFiltersActiveState () {
        for (ViewFilter filter : mViewFilters) {
           filter.setActive(false);
        }
    }

    public void clearFilters() {
        mViewFilters.clear();
    }
}
