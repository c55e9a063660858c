package com.gallavio.client.source.family;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The family hub items, last posted first. The searched text matches the item name or the name
 * of the member who posted it.
 */
public class FamilyOrderedView {

    private static final String TAG_LOG = FamilyOrderedView.class.getSimpleName();

    private final Table metadataTable;
    private final Table membersTable;
    private final String[] mediaTypes;

    /**
     * @param mediaTypes the media types shown, none for all
     */
    public FamilyOrderedView(FamilyItemsMetadata metadata, FamilyMembers members, String... mediaTypes) {
        this.metadataTable = metadata.getMetadataTable();
        this.membersTable = members.getTable();
        this.mediaTypes = mediaTypes;
    }

    /**
     * @param projection the columns, "_id" for the item id
     * @param searchString the text typed in the search box, null or empty for all the items
     * @return the rows, null when the tables cannot be read
     */
    public QueryResult getItems(String[] projection, String searchString) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        if (mediaTypes != null && mediaTypes.length > 0) {
            selection.append("media_type IN (");
            for (int i = 0; i < mediaTypes.length; i++) {
                selection.append(i > 0 ? ",?" : "?");
                args.add(mediaTypes[i]);
            }
            selection.append(")");
        }
        if (StringUtil.isNotNullNorEmpty(searchString)) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append("(name LIKE ? OR owner IN (SELECT ").append(FamilyMembers.MEMBER_USER_ID)
                    .append(" FROM ").append(FamilyMembers.TABLE_NAME).append(" WHERE ")
                    .append(FamilyMembers.MEMBER_NAME).append(" LIKE ?))");
            args.add("%" + searchString + "%");
            args.add("%" + searchString + "%");
        }
        Map<String, String> projectionMap = new HashMap<String, String>();
        for (String column : projection) {
            // The table key is "id", exposed under the alias _id
            projectionMap.put(column, "_id".equals(column) ? "id AS _id" : column);
        }
        try {
            // Opening creates the tables the query reads when they are not there yet
            membersTable.open();
            metadataTable.open();
            return metadataTable.query(projection, projectionMap,
                    selection.length() > 0 ? selection.toString() : null,
                    args.toArray(new String[args.size()]), null, null, null,
                    FamilyItemsMetadata.METADATA_POSTING_DATE + " DESC", null, true);
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read the family items", e);
            return null;
        }
    }
}
