package com.gallavio.client.source.order;

import com.gallavio.client.engine.DateRange;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Label;
import com.gallavio.storage.QueryResult;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * An ordered view on the items of a source, with the filters the screens apply.
 */
public interface MediaOrderedView {

    /**
     * The items passing every given filter (null or false means not filtering), in the order of
     * the view. The view stays open for the result: call close() when done with it.
     *
     * @param limit          the max number of rows, null for all
     * @param searchString   the text typed in the search box
     * @param searchFilter   what the text is searched in ("ALL", "NAME", "LABEL", ... or "NONE")
     * @param extensions     comma separated file extensions
     */
    QueryResult getItems(String[] projection, Map<String, String> projectionMap, String limit,
                         Label label, Folder folder, Service service, String searchString,
                         String searchFilter, String mediaType, boolean favorite, String extensions,
                         boolean shared, String artist, boolean localOnly, DateRange dateRange,
                         boolean alreadyUploaded) throws IOException;

    void close() throws IOException;

    MediaOrderingCriterion getMediaOrderingCriterion();

    /**
     * The search filters this view supports for the given service (null for none); "ALL" first.
     */
    List<String> getAvailableFilters(Service service);
}
