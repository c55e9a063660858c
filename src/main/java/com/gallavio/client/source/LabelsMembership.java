package com.gallavio.client.source;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the relationship between Media Items and Labels.
 * MediaItem and Label have an "N to N" relationship which is handled by this class.
 * Every Membership has one Label and one MediaItem and a Label and MediaItem may have multiple Memberships.
 **/
public class LabelsMembership  {

    
    private static final String TAG_LOG = "LabelsMembership";

    public static final String LABEL_MEMBERSHIP_ALIAS = "membership";
    public static final String MEMBER_ID = "_id";
    public static final String MEMBER_LABEL_ID = "label_id";
    public static final String MEMBER_ITEM_GUID = "item_guid";

    private SQLTable table;

    /**
     * Entries line up by position with COL_TYPES, so a reorder here needs the same reorder there.
     */
    protected final static String[] COL_NAMES = new String[] {
        MEMBER_ID, MEMBER_ITEM_GUID, MEMBER_LABEL_ID
    };

    /**
     * Each entry is the type of the column at the same index in COL_NAMES.
     */
    protected final static int[] COL_TYPES = new int[] {
        1, 0, 1
    };

    /**
     * Constructor
     */
    public LabelsMembership() {
        // createIndexes opens the table, so createTable must run first.
        createTable();
        createIndexes();
    }

    private void createTable() {
        table = (SQLTable)PlatformFactory.createTable("labels_membership", COL_NAMES, COL_TYPES, 0, true);
    }

    /**
     * Creates the indexes after creating the table
     */
    private void createIndexes() {
        // A failure here is only logged. The constructor still completes, and queries simply run
        // without these indexes.
        try {
            table.open();

            // The (item_guid, label_id) index serves lookups by item guid. The next index serves
            // lookups by label id.
            String createItemGuidIndexSQL = "CREATE INDEX IF NOT EXISTS membership_item_guid_index ON " + table.getName() + "(" + MEMBER_ITEM_GUID + "," + MEMBER_LABEL_ID + ");";
            table.execSQL(createItemGuidIndexSQL);

            String createLabelIdIndexSQL = "CREATE INDEX IF NOT EXISTS membership_label_id_index ON " + table.getName() + "(" + MEMBER_LABEL_ID + ");";
            table.execSQL(createLabelIdIndexSQL);

        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to create item guid index on table: " + table.getName());
        }
    }

    public Table getTable() {
        return table;
    }

    /**
     * Generates the selection to use when querying the Membership table and Metadata (media) table together
     * @param metadataTable
     * @return the join condition between the two tables
     */
    public static String createSelectionFromMembershipAndMetadataTables(Table metadataTable) {

        // Builds "membership.item_guid = <metadata table>.guid". The membership table must be
        // aliased as LABEL_MEMBERSHIP_ALIAS in the query.
        String metadataTableName = metadataTable.getName();
        StringBuffer statement = new StringBuffer();
        statement.append(LABEL_MEMBERSHIP_ALIAS)
                 .append(".")
                 .append(MEMBER_ITEM_GUID)
                 .append(" = ")
                 .append(metadataTableName)
                 .append(".")
                 .append("guid");
        return statement.toString();
    }

    /**
     * Get the guids of all media items associated with labels whose name matches the passed labelsWhereClause
     * @param labels
     * @param labelsWhereClause
     * @return list of items guids
     */

     public List<String> getMetadataGuidsFromList(Labels labels, String labelsWhereClause) {
        // Restricts the match to labels of the DEFAULT origin.
        return getMetadataGuidsFromList(labels, labelsWhereClause, Labels.Origin.DEFAULT.toString());
     }

    /**
     * Matches labels whose name contains labelsWhereClause as a substring, with origin also
     * matched by LIKE. A null or empty origin drops the origin condition.
     */
    public List<String> getMetadataGuidsFromList(final Labels labels, final String labelsWhereClause, final String labelOrigin) {
        
        List<String> guids = new ArrayList<String>();
        QueryResult queryResult = null;

        // The value is wrapped for a substring match, so "cat" becomes "%cat%". With ESCAPE '\',
        // callers must backslash-escape % and _ to match them literally.
        String query = "%" + labelsWhereClause + "%";
        boolean matchWithOrigin = StringUtil.isNotNullNorEmpty(labelOrigin);
        String[] placeHolders = null;
        // The placeholder count must equal the number of ? in the selection, which is why there
        // are two arrays.
        if(matchWithOrigin){
            placeHolders = new String[]{query, labelOrigin};
        }else{
             placeHolders = new String[]{query};
        }
        try {
            table.open();

            String labelsTableName = labels.getTable().getName();

            String[] projection = new String[1];
            projection[0] = MEMBER_ITEM_GUID;

            String selection =
                    labelsTableName + "." + "name" + " LIKE ? ESCAPE '\\'" +
                    " AND " +
                    labelsTableName + "." + "_id" + " = " + MEMBER_LABEL_ID;

            if (matchWithOrigin) {
                selection += " AND " +
                    "origin" + " LIKE ? ESCAPE '\\' ";
            }

            // Inner join labels_membership and labels tables
            String tables = table.getName() + ", " + labelsTableName;
            // An item in several matching labels comes back once per label, so the loop below
            // drops repeated guids.
            queryResult = table.query(projection, null, selection, placeHolders, tables, null, null, null, null, true);
            while(queryResult.hasMoreElements()) {
                Tuple row = queryResult.nextElement();
                String memberGuid = row.getStringField(row.getColIndexOrThrow(MEMBER_ITEM_GUID));
                if (!guids.contains(memberGuid)) {
                    guids.add(memberGuid);
                }
            }
        } catch (IOException e) {
            // Handled in an empty list
        } finally {
            try {
                table.close();
            } catch (IOException ioe) {
            }
            // queryResult is still null when open or query throws. Catching Exception keeps that
            // from escaping the finally block.
            try {
                queryResult.close();
            } catch (Exception e) {
            }
        }
        // Never null. On IOException it holds whatever was read before the failure, possibly
        // nothing.
        return guids;
    }

    /**
     * Get the guids for all items associated with specified labelId.
     * @param labelId id of the label
     * @return list of items guids
     */
    public List<String> getItemsGuidsAssociatedToLabelId(Long labelId) {

        List<String> itemsGuids = new ArrayList<String>();
        QueryResult queryResult = null;

        try {
            table.open();
            // labelId is concatenated into the SQL. A null Long yields "label_id=null", which
            // matches no row.
            String selection = LabelsMembership.MEMBER_LABEL_ID + "=" + labelId;
            queryResult = table.query(new String[]{LabelsMembership.MEMBER_ITEM_GUID}, null, selection, null, null, null, null, null, null, true);
            while(queryResult.hasMoreElements()) {
                Tuple row = queryResult.nextElement();
                String guid = row.getStringFieldOrNullIfUndefined(row.getColIndexOrThrow(LabelsMembership.MEMBER_ITEM_GUID));
                // Null guids and repeated guids are skipped, so each guid appears at most once.
                if((null != guid) && !itemsGuids.contains(guid)) {
                    itemsGuids.add(guid);
                }
            }
        } catch (IOException e) {
            // Handled in an empty list
        } finally {
            try {
                table.close();
            } catch (IOException ioe) {
            }
            try {
                queryResult.close();
            } catch (Exception e) {
            }
        }
        return itemsGuids;
    }


    /**
     * Method to get the list of all Labels ids related to a particular item
     * @param itemGuid the guid of item
     * @return list of labels ids
     */
    public List<Long> getAllLabelsIdsFromItemGuid(final String itemGuid) {
        List<Long> labelsIds = new ArrayList<Long>();
        QueryResult queryResult = null;

        try {
            table.open();
            // String.valueOf turns a null itemGuid into the text "null", which is bound as a
            // literal value.
            queryResult = table.query(new String[]{LabelsMembership.MEMBER_LABEL_ID}, null, LabelsMembership.MEMBER_ITEM_GUID + " = ?", new String[]{String.valueOf(itemGuid)}, null, null, null, null, null, true);
            while(queryResult.hasMoreElements()) {
                Tuple row = queryResult.nextElement();
                Long labelId = row.getLongField(row.getColIndexOrThrow(LabelsMembership.MEMBER_LABEL_ID));
                if (!labelsIds.contains(labelId)) {
                    labelsIds.add(labelId);
                }
            }

        } catch (IOException e){
        } finally {
            try{
              table.close();
            } catch (IOException ioe){
            }
            try{
              queryResult.close();
            } catch (Exception e){
            }
        }
        return labelsIds;
    }

    /**
     * Count the number of items in a label
     * @param labelId
     * @return number of items in label or 0 if count can't be performed
     */
    public int countItemsForLabel(final long labelId) {
        // Counts membership rows for the label, and returns 0 if the query fails.
        int count = 0;

        QueryResult result = null;
        try {
            QueryFilter filter = table.createQueryFilter();
            filter.setProjection(new String[] { MEMBER_LABEL_ID, MEMBER_ITEM_GUID });
            filter.addValueFilter(table.getColIndexOrThrow(MEMBER_LABEL_ID), true, 0, labelId);
            table.open();
            result = table.query(filter, true);

            count = result.getCount();
            table.close();

        } catch (IOException e) {
            // Cannot get the count
            e.printStackTrace();
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return count;
    }
}
