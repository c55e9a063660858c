/*
 * Turns the filters of a media view into one SQL selection over the metadata table of a source,
 * and lists the filters a view can offer. getItems opens the table before querying and leaves it
 * open for the returned result, so each call is meant to be paired with close. Subclasses supply
 * the sort order and may add a search condition through getSearchSelectionInfo.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsMembership;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the query of a media view from its filters: each given filter adds one condition with
 * its values as '?' arguments, the conditions are AND-joined and the rows come in getSortOrder.
 */
public abstract class BaseOrderedView implements MediaOrderedView {

    protected final Table metadataTable;
    protected final LabelsMembership labelsMembership;
    protected final SourcePlugin sourcePlugin;
    protected final Controller controller;

    public BaseOrderedView(Table metadataTable, LabelsMembership labelsMembership,
            SourcePlugin sourcePlugin, Controller controller) {
        this.metadataTable = metadataTable;
        this.labelsMembership = labelsMembership;
        this.sourcePlugin = sourcePlugin;
        this.controller = controller;
    }

    /**
     * The SQL order by clause of the view.
     */
    public abstract String getSortOrder();

    /**
     * The condition for the searched text, null for no condition.
     */
    protected SelectionInfo getSearchSelectionInfo(String filterString, String filter, Service service) {
        // The default adds no search condition, so searchString and searchFilter have no effect
        // unless a subclass overrides this.
        return null;
    }

    @Override
    public QueryResult getItems(String[] projection, Map<String, String> projectionMap, String limit,
            Label label, Folder folder, Service service, String searchString, String searchFilter,
            String mediaType, boolean favorite, String extensions, boolean shared, String artist,
            boolean localOnly, DateRange dateRange, boolean alreadyUploaded) throws IOException {

        // Conditions and their arguments are built side by side: each '?' appended must be matched
        // by exactly one args entry at the same position.
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();

        if (label != null) {
            // For example, a label with id 5 adds this subquery with the argument "5"; if favorite
            // is also set, " AND favorite=1" follows it.
            and(selection).append("guid IN (SELECT item_guid FROM labels_membership WHERE label_id=?)");
            args.add(String.valueOf(label.getId()));
        }
        if (folder != null) {
            and(selection).append("parent_folder_id=?");
            args.add(String.valueOf(folder.getId()));
        }
        if (service != null) {
            // origin holds the name of the service the item was imported from
            and(selection).append("origin=?");
            args.add(service.getServiceName());
        }
        if (StringUtil.isNotNullNorEmpty(mediaType)) {
            and(selection).append("media_type=?");
            args.add(mediaType);
        }
        if (favorite) {
            and(selection).append("favorite=1");
        }
        if (StringUtil.isNotNullNorEmpty(extensions)) {
            and(selection).append("(");
            // For example, "jpg,png" gives (name LIKE ? OR name LIKE ?) with the arguments "%.jpg"
            // and "%.png", matching names that end in those extensions. The parentheses keep the
            // ORs inside this one condition.
            String[] exts = extensions.split(",");
            for (int i = 0; i < exts.length; i++) {
                if (i > 0) {
                    selection.append(" OR ");
                }
                selection.append("name LIKE ?");
                args.add("%." + exts[i]);
            }
            selection.append(")");
        }
        if (shared) {
            // Keeps the items that belong to at least one label whose origin is shared_label.
            and(selection).append("guid IN (SELECT m.item_guid FROM labels_membership m, labels l"
                    + " WHERE m.label_id=l._id AND l.origin=?)");
            args.add("shared_label");
        }
        // A null artist adds no condition, while "" is a real filter value.
        if (artist != null) {
            // "" is the tracks without an artist, grouped so by the artists page
            and(selection).append("IFNULL(trackArtist, '')=?");
            args.add(artist);
        }
        if (localOnly) {
            // On the device and not (yet) in the cloud
            and(selection).append("item_path LIKE ? AND (upload_content_status IS NULL OR upload_content_status NOT IN (2,6))");
            args.add("file://%");
        }
        if (dateRange != null) {
            // BETWEEN includes both ends, and the range's start and end values are passed as
            // decimal strings.
            and(selection).append("creation_date BETWEEN ? AND ?");
            args.add(String.valueOf(dateRange.getStartDate()));
            args.add(String.valueOf(dateRange.getEndDate()));
        }
        if (alreadyUploaded) {
            and(selection).append("upload_content_status IN (2,6)");
        }
        SelectionInfo search = getSearchSelectionInfo(searchString, searchFilter, service);
        if (search != null && StringUtil.isNotNullNorEmpty(search.getSelection())) {
            // The search condition is wrapped in parentheses so any OR inside it cannot loosen the
            // AND-joined filters. Its arguments come after all the others, matching where its '?'
            // marks sit in the text.
            and(selection).append("(").append(search.getSelection()).append(")");
            for (String arg : search.getSelectionArgs()) {
                args.add(arg);
            }
        }

        metadataTable.open();
        // With no condition the selection passed is null rather than empty, so every row comes
        // back in the sort order.
        return metadataTable.query(projection, projectionMap,
                selection.length() > 0 ? selection.toString() : null,
                args.toArray(new String[args.size()]), null, null, null, getSortOrder(), limit, true);
    }

    private StringBuilder and(StringBuilder selection) {
        // Adds " AND " only when a condition is already there, so the first condition starts the
        // selection text.
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        return selection;
    }

    @Override
    public void close() throws IOException {
        metadataTable.close();
    }

    /**
     * Name and folder always; labels, places, tags and faces where the source has them; the
     * origins of the items for the service given, all of them with no service.
     */
    @Override
    public List<String> getAvailableFilters(Service service) {
        List<String> filters = new ArrayList<String>();
        // ALL, NAME, FOLDER and LABEL are offered for every source and service.
        filters.add("ALL");
        filters.add("NAME");
        filters.add("FOLDER");
        filters.add("LABEL");
        if (sourcePlugin != null) {
            if (sourcePlugin.haveGeolocalization()) {
                filters.add("PLACE");
            }
            if (sourcePlugin.haveTags()) {
                filters.add("TAG");
            }
            if (sourcePlugin.hasFace()) {
                filters.add("FACE");
            }
        }
        // The four service attribute filters depend on the service name. With no service all four
        // are added; with a name matching one of them, only that one is added; with any other
        // name, none are added.
        String serviceName = service != null ? service.getServiceName() : null;
        if (serviceName == null || "facebook".equals(serviceName)) {
            filters.add("FACEBOOK_ATTR");
        }
        if (serviceName == null || "dropbox".equals(serviceName)) {
            filters.add("DROPBOX_ATTR");
        }
        if (serviceName == null || "gmail".equals(serviceName)) {
            filters.add("GMAIL_ATTR");
        }
        if (serviceName == null || "instagram".equals(serviceName)) {
            filters.add("INSTAGRAM_ATTR");
        }
        return filters;
    }
}
