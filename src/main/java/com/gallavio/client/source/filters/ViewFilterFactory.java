package com.gallavio.client.source.filters;

/**
 * Builds the view filter of the given kind around the value to filter on.
 */
public interface ViewFilterFactory {

    ViewFilter createFilter(ViewFilter.ID filterID, Object filter);
}
