package com.gallavio.client.ui;

import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.RefreshablePluginViewContainer;

/**
 * Full source view of the selected Media Source.
 * Complex Filters search has pre-applied filters
 */

public interface SourceFilteredView extends Screen, RefreshablePluginViewContainer {
    /*
     * Complex filter constants to pre-filter the Media Source
     */
    public static final String REFRSHABLE_PLUGIN_ID = "_sourceId";
    /**
     * Keys naming the pre-applied filters. Each value is unique with a leading underscore, and
     * changing one changes the key callers must use for that filter.
     */
    public static final String DEVICE_FILTER = "_device";
    public static final String SERVICE_FILTER = "_service";
    public static final String FAVORITE_FILTER = "_favorite";
    public static final String SHARED_FILTER = "_shared";
    public static final String ARTIST_FILTER = "_artist";
    public static final String LABEL_FILTER = "_label";
    public static final String DATE_RANGE_FILTER = "_dateRange";
    public static final String MEDIA_TYPE_FILTER = "_mediaType";
    public static final String EXTENSION_FILTER = "_extensions";

    FullSourceView getCurrentFullSourceVIew();
    void reloadOptionsMenu();
}
