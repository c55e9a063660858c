/*
 * Builds the sort order and the search WHERE clause for a view of the media table ordered by a
 * MediaOrderingCriterion. getSearchSelectionInfo splits the search text into words and calls
 * getSpecificSearchQuery for each word once per applicable filter. Those calls fill shared state:
 * selectionParameters (column to condition), args (bound values in placeholder order), and
 * whereInIdsList together with useInWhere (matching row ids). After each word the gathered
 * conditions become one parenthesised group and the per-word state is cleared. The groups are
 * joined with AND, and args is cleared only when the final SelectionInfo is built, so searches on
 * one instance must not interleave.
 */
package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.origin.dropbox.DropboxMetadata;
import com.gallavio.client.source.origin.facebook.FacebookMetadata;
import com.gallavio.client.source.origin.gmail.GmailMetadata;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A view on the media table ordered by the given ordering criterion
 */
public class ChronologicalOrderedView extends BaseOrderedView {
    /**
     * Matching row ids for each escaped search word, filled by addToWhereInIdList and emptied once
     * the word has been turned into an id IN (...) clause.
     */
    private HashMap<String, List<Long>> whereInIdsList = new HashMap<String, List<Long>>();
    /**
     * Maps a column name to the rest of its condition for the current word. It is a TreeMap, so
     * conditions are written in key order (name, origin, parent_folder_id), and the positions of
     * the values in args must follow that order. There is one entry per column, so a later put for
     * the same column replaces the earlier one.
     */
    public Map<String, String> selectionParameters = new TreeMap<String, String>();
    /**
     * Values for the ? placeholders, in the order they appear in the final selection; kept across
     * every word of one search and cleared when the SelectionInfo is built.
     */
    public List<String> args = new ArrayList<String>();

    /**
     * Set by addToWhereInIdList when a filter ran an id lookup for the current word, even one that
     * found nothing, so the id clause step runs; reset after each word.
     */
    private boolean useInWhere = false;

    private final MediaOrderingCriterion criterion;
    private SourcePlugin sourcePlugin;

    private Labels labels;

    /**
     * Creates an ordered view on the given table.
     *
     * @param metadataTable the table on which this is an ordered view.
     */
    public ChronologicalOrderedView(Table metadataTable, SourcePlugin sourcePlugin,
            Controller c, MediaOrderingCriterion criterion) {
        // The membership of the controller's labels goes to the base view, and the labels
        // themselves are kept here for the LABEL, PLACE, TAG and FACE lookups.
        super(metadataTable, c.getLabels().getLabelsMemberShip(), sourcePlugin, c);
        this.criterion = criterion;
        this.sourcePlugin = sourcePlugin;

        this.labels = c.getLabels();
    }

    /**
     * Orders by the criterion column and its direction first, then by guid read as an integer,
     * falling back to id when the guid is null. Example: column "taken" with no direction set
     * gives "taken DESC, COALESCE(CAST(guid AS INTEGER),id) DESC".
     */
    public String getSortOrder() {
        StringBuffer order = new StringBuffer();
        order.append(criterion.getOrderColumn());
        order.append(getSortDirection());
        order.append(",");
        // COALESCE is needed to handle correctly otherwise unordered items (items with guid == null)
        // the id is an integer, the guid is a string so we need to cast it
        order.append(" COALESCE(CAST(");
        order.append("guid");
        order.append(" AS INTEGER),");
        order.append("id");
        order.append(")");
        order.append(" DESC");

        return order.toString();
    }
    
    /**
     * Returns an empty string when the order column already ends with ASC or DESC, so the
     * direction is not written twice. Otherwise it returns the criterion's direction with a
     * leading space, or " DESC" when no direction is set.
     */
    private String getSortDirection() {
        if (!criterion.getOrderColumn().endsWith("DESC") && !criterion.getOrderColumn().endsWith("ASC")) {
            if (!StringUtil.isNullOrEmpty(criterion.getOrderDirection())) {
                return " " + criterion.getOrderDirection();
            }
            else {
                return " DESC";
            }
        }
        
        return "";
    }
    
    /**
     * Returns null for empty text or the NONE filter, meaning no constraint. Words come from
     * splitting on single spaces, so two spaces in a row yield an empty word that is still
     * processed. Example: filter NAME and text "cat dog" give two "(name LIKE ? ESCAPE '\' )"
     * groups joined by AND, with one %-wrapped escaped word bound for each.
     */
    protected SelectionInfo getSearchSelectionInfo(String filterString, String filter, Service service) {
        if (StringUtil.isNullOrEmpty(filterString)) {
            // No constraints
            return null;
        } else {
            if (filter.equals("NONE")) {
                return null;
            }

            StringBuilder selection = new StringBuilder();
            String[] filterStringWords = filterString.split(" ");
            for (int i = 0; i < filterStringWords.length; i++) {
                
                String w = filterStringWords[i].trim();
                String esc = StringUtil.escape(w);

                // ALL runs every available filter for the word so that their conditions end up
                // ORed in one group; any other filter runs only its own case.
                if (filter.equals("ALL")) {
                    for (String f : getAvailableFilters(service)) {
                        getSpecificSearchQuery(filter, f, esc);
                    }
                } else {
                    getSpecificSearchQuery(filter, filter, esc);
                }

                // Each word's group opens here. The conditions gathered for it are ORed, then the
                // map is cleared so the next word starts empty.
                selection.append("(");
                if (selectionParameters.size() > 0) {
                    Iterator<Map.Entry<String, String>> iter = selectionParameters.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, String> entry = iter.next();
                        selection.append(entry.getKey());
                        selection.append(entry.getValue());
                        if (iter.hasNext()) {
                            selection.append(" OR ");
                        }
                    }
                    this.selectionParameters.clear();
                }

                if (useInWhere) {
                    List<Long> idsList = whereInIdsList.get(esc);

                    // With a specific filter and no matching ids, use a placeholder id
                    // that matches nothing
                    if ((idsList == null || idsList.size() == 0) && !filter.equals("ALL")) {
                        idsList = new ArrayList<Long>();
                        idsList.add(Long.valueOf(-1));
                    }

                    // Under ALL with no ids nothing is added here, so the word is matched by its
                    // column conditions alone.
                    if (idsList != null && idsList.size() > 0) {
                        // A connector is needed only when the group already holds a column
                        // condition; right after an opening "(" none is written. The choice looks
                        // at args across the whole search so far: OR when any value has been
                        // bound, AND otherwise.
                        if (selection.length() > 1) {
                            String prev = selection.toString().trim();
                            if (!(prev.endsWith("OR (") || prev.endsWith("AND ("))) {
                                if (this.args.size() > 0) {
                                    selection.append(" OR ");
                                } else {
                                    selection.append(" AND ");
                                }
                            }
                        }
                        selection.append("id");
                        selection.append(" IN (");
                        for (int k = 0; k < idsList.size(); k++) {
                            selection.append(idsList.get(k));
                            if (k+1 < idsList.size()) {
                                selection.append(", ");
                            }
                        }
                        selection.append(")");
                    }
                    // Clearing here keeps the ids of one word out of the next word's clause.
                    whereInIdsList.clear();
                    useInWhere = false;
                }

                // A group is closed only when something was written after the first "("; later
                // words always pass this test because the buffer still holds the earlier groups.
                // Words are joined with AND, so every word must match.
                if ((selection.length() > 1) && (selection.toString().startsWith("("))) {
                    selection.append(") ");
                    if (i + 1 < filterStringWords.length) {
                        selection.append(" AND ");
                    }
                }
            }
            
            // The values are copied into the array before args is cleared, so the returned
            // SelectionInfo keeps them.
            String[] selectionArgs = new String[args.size()];
            selectionArgs = args.toArray(selectionArgs);
            args.clear();
            return new SelectionInfo(selection.toString(), selectionArgs);
        }
    }

    /**
     * Adds the condition for one filter and one escaped word to the shared state. specificFilter
     * picks the case. filter is the overall choice (ALL or a single name) and decides whether an
     * empty match adds a placeholder and whether origin-specific name conditions are added.
     */
    private void getSpecificSearchQuery(String filter, String specificFilter, String filterString) {
        
        switch (specificFilter) {
            case "NAME":
                // The value is wrapped in % so the name only has to contain the word.
                selectionParameters.put("name", " LIKE ? ESCAPE '\\' ");
                args.add("%" + filterString + "%");
                break;
            case "FOLDER":
                Folders folders = new Folders();
                List<Long> folderList = folders.getMetadataIdsFromList(filterString);
                // -1000 is the placeholder id written when no folder matches under a specific
                // filter; under ALL an empty list yields no folder condition at all.
                String folderSelectionQuery = makeInStatement(folderList, filter, -1000);
                if (folderSelectionQuery.length() > 0) {
                    selectionParameters.put("parent_folder_id", folderSelectionQuery);
                }
                break;
            case "GMAIL_ATTR":
                GmailMetadata gatr = new GmailMetadata(sourcePlugin);
                List<Long> gatrList = gatr.getMetadataIdsFromList(filterString);
                addToWhereInIdList(gatrList, filterString);

                // A word equal to the service name also matches by origin, and that value is bound
                // without % wildcards.
                if (filterString.equalsIgnoreCase("gmail")) {
                    selectionParameters.put("origin", " LIKE ? ESCAPE '\\' ");
                    args.add(filterString);
                }
                if (!filter.equals("ALL")) {
                    String gmailNameQuery = " LIKE ? ESCAPE '\\' AND " + "origin" + " LIKE \"gmail\"";
                    selectionParameters.put("name", gmailNameQuery);
                    // The name value must come before the origin value because the TreeMap writes
                    // name before origin, so it is inserted one slot before the end when an origin
                    // value was just added. Example: args ["gmail"] becomes ["%gmail%", "gmail"].
                    args.add(args.size() - (selectionParameters.containsKey("origin") ? 1 : 0), "%" + filterString + "%");
                }
                break;
            case "INSTAGRAM_ATTR":
                if (filterString.equalsIgnoreCase("instagram")) {
                    selectionParameters.put("origin", " LIKE ? ESCAPE '\\' ");
                    args.add(filterString);
                }
                if (!filter.equals("ALL")) {
                    String instagramNameQuery =
                            " LIKE ? ESCAPE '\\' AND " + "origin" + " LIKE \"instagram\"";
                    selectionParameters.put("name", instagramNameQuery);
                    args.add(args.size() - (selectionParameters.containsKey("origin") ? 1 : 0), "%" + filterString + "%");
                }
                break;
            case "DROPBOX_ATTR":
                DropboxMetadata datr = new DropboxMetadata(sourcePlugin);
                List<Long> dropboxList = datr.getMetadataIdsFromList(filterString);
                addToWhereInIdList(dropboxList, filterString);

                if (filterString.equalsIgnoreCase("dropbox")) {
                    selectionParameters.put("origin", " LIKE ? ESCAPE '\\' ");
                    args.add(filterString);
                }
                break;
            case "LABEL":
                // Label names are resolved to metadata guids, then each guid to its row key in the
                // media table; guids with no row are dropped.
                List<String> metadataIds = labelsMembership.getMetadataGuidsFromList(labels, filterString);
                List<Long> labelList = new ArrayList<Long>();
                for (String metadataKey : metadataIds) {
                    Tuple item = MediaMetadataUtils.getItemFromGuid(metadataKey, metadataTable);
                    if (item != null) {
                        labelList.add((Long) item.getKey());
                    }
                }
                addToWhereInIdList(labelList, filterString);
                break;
            case "FACEBOOK_ATTR":
                FacebookMetadata fatr = new FacebookMetadata(sourcePlugin);
                List<Long> faceList = fatr.getMetadataIdsFromList(filterString);
                addToWhereInIdList(faceList, filterString);

                if (filterString.equalsIgnoreCase("facebook")) {
                    selectionParameters.put("origin", " LIKE ? ESCAPE '\\' ");
                    args.add(filterString);
                }
                if (!filter.equals("ALL")) {
                    String facebookNameQuery = " LIKE ? ESCAPE '\\' AND " + "origin" + " LIKE \"facebook\"";
                    selectionParameters.put("name", facebookNameQuery);
                    args.add(args.size() - (selectionParameters.containsKey("origin") ? 1 : 0), "%" + filterString + "%");
                }
                break;
            case "PLACE":
                addLabelWithOriginConstraint(Labels.Origin.GEOLOCALIZED, filterString);
                break;
            case "TAG":
                addLabelWithOriginConstraint(Labels.Origin.TAGGED, filterString);
                break;
            case "FACE":
                addLabelWithOriginConstraint(Labels.Origin.FACE, filterString);
                break;
            default:
                // Filter names not handled above go to this hook, which does nothing in this
                // class.
                getSpecificSelectionInfo(specificFilter, filterString);
                break;
        }
    }

    /**
     * Subclasses can override this to add conditions for their own filters to selectionParameters
     * and args.
     */
    protected void getSpecificSelectionInfo(String specificFilter, String filterString) {
    }
    
    /**
     * Works like the LABEL case but only considers labels of the given origin.
     */
    private void addLabelWithOriginConstraint(Labels.Origin origin, String filterString) {
        List<String> metadataIds = labelsMembership.getMetadataGuidsFromList(labels, filterString, origin.toString());
        List<Long> labelList = new ArrayList<Long>(metadataIds.size());
        for (String metadataKey : metadataIds) {
            Tuple item = MediaMetadataUtils.getItemFromGuid(metadataKey, metadataTable);
            if (item != null) {
                labelList.add((Long) item.getKey());
            }
        }
        addToWhereInIdList(labelList, filterString);
    }

    /**
     * Marks the word as needing an id clause even when the list is empty. A non-empty list is
     * merged with any ids already stored for the same word, because under ALL several filters can
     * add ids for one word; the passed list is extended in place.
     */
    private void addToWhereInIdList(List<Long> idsList, String filterString) {
        this.useInWhere = true;
        if (idsList.size() > 0) {
            if (whereInIdsList.get(filterString) != null) {
                idsList.addAll(whereInIdsList.get(filterString));
            }
            if (!idsList.isEmpty()) {
                whereInIdsList.put(filterString, idsList);
            }
        }
    }

    /**
     * Returns " IN (a, b, ...)" for the ids, or an empty string when the list is empty under ALL.
     * Example: [3, 8] gives " IN (3, 8)", and an empty list under a specific filter with -1000
     * gives " IN (-1000)".
     */
    private String makeInStatement(List<Long> idsList, String filter, long itemExcept) {
        StringBuilder selection = new StringBuilder();
        // With a specific filter and no matching ids, use the given placeholder id
        if ((idsList == null || idsList.size() == 0) && !filter.equals("ALL")) {
            idsList = new ArrayList<Long>();
            idsList.add(Long.valueOf(itemExcept));
        }
        
        if (idsList.size() > 0) {
            selection.append(" IN (");
            for (int k = 0; k < idsList.size(); k++) {
                selection.append(idsList.get(k));
                if (k + 1 < idsList.size()) {
                    selection.append(", ");
                }
            }
            selection.append(")");
        }
        return selection.toString();
    }
    
    public MediaOrderingCriterion getMediaOrderingCriterion()  {
        return criterion;
    }
}
