/*
 * Keeps the local labels table and the membership table that links labels to items. It defines
 * label origins with their capabilities, the column names, and SQL selection strings that join
 * labels to membership rows. It also turns stored tuples into Label objects, runs schema upgrades
 * and updates single fields. Most methods open the shared table field, query or update it, and
 * close it again. upgradeDBWithOrigin replaces that field with a newly created table, so every
 * later call works on the new instance. The selection builders only return strings, and the query
 * that uses them must list both tables, as getLabelsByItemGuid does.
 */
package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.Label.Capability;
import com.gallavio.client.source.Label.SupportedSource;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.dal.CoverRepository;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapi.models.label.Cover;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Each instance owns one labels Table and one LabelsMembership, and every non-static method here
 * works on those two objects.
 */
public class Labels {
	private static final String TAG_LOG = "Labels";
	
	/**
	 * Each constant holds the lowercase string stored in the origin column, the sources it appears
	 * in, and its capabilities. GEOLOCALIZED, SHARED and TAGGED pass no capabilities, so their
	 * sets stay empty.
	 */
	public enum Origin {
		DEFAULT (
				Constants.OMH,
				new SupportedSource[]{SupportedSource.GALLERY, SupportedSource.FILES, SupportedSource.MUSIC},
				Capability.DELETE_LABEL, Capability.ADD_ITEMS_TO_LABEL, Capability.REMOVE_ITEMS_FROM_LABEL
		),
		GEOLOCALIZED (
				Constants.GEOLOCALIZED,
				new SupportedSource[]{SupportedSource.GALLERY}),
		EVENT (
				Constants.EVENT,
				new SupportedSource[]{SupportedSource.GALLERY},
				Capability.DELETE_LABEL, Capability.REMOVE_ITEMS_FROM_LABEL
		),
		FLASHBACK (
				Constants.FLASHBACK,
				new SupportedSource[]{SupportedSource.GALLERY},
				Capability.DELETE_LABEL, Capability.REMOVE_ITEMS_FROM_LABEL
		),
        SHARED(
				Constants.SHARED_LABEL,
				new SupportedSource[]{SupportedSource.GALLERY, SupportedSource.FILES}),
        TAGGED(
				Constants.TAGGED,
				new SupportedSource[]{SupportedSource.GALLERY}),
		FACE (
				Constants.FACE,
				new SupportedSource[]{SupportedSource.GALLERY},
				Capability.DELETE_LABEL, Capability.REMOVE_ITEMS_FROM_LABEL
		);

		/**
		 * The constructor overwrites these initial values. The empty set and the empty array only
		 * hold until the constructor runs.
		 */
		private String name = "";
		private Set<Capability> capabilities = new HashSet<>();
		private SupportedSource[] supportedSources = new SupportedSource[0];

		Origin(String name, SupportedSource[] supportedSources, Capability... capabilities) {
			this.name = name;
			// The varargs arrive as an array, so a constant that passes no capabilities adds
			// nothing and keeps an empty set.
			this.capabilities.addAll(Arrays.asList(capabilities));
			// The array reference is stored directly, so getSupportedSource hands out this same
			// array.
			this.supportedSources = supportedSources;
		}

		/**
		 * The input is lowercased before matching, so "Event" and "EVENT" both give EVENT. Null,
		 * or any text outside the constants, throws the checked InvalidOriginException.
		 */
		public static Origin from(String originName) throws InvalidOriginException{
			if (originName == null) {
				throw new InvalidOriginException("unsupported null origin");
			}

			switch (originName.toLowerCase()) {
                case Constants.GEOLOCALIZED:
                    return Origin.GEOLOCALIZED;
                case Constants.EVENT:
                    return Origin.EVENT;
                case Constants.FLASHBACK:
                    return Origin.FLASHBACK;
                case Constants.SHARED_LABEL:
                    return Origin.SHARED;
                case Constants.TAGGED:
                    return Origin.TAGGED;
                case Constants.FACE:
                    return Origin.FACE;
                case Constants.OMH:
                // An empty origin counts as DEFAULT, which matches rows written before the origin
                // column existed. The SQL filters in this class still compare against "omh"
                // exactly.
                case "":
                    return Origin.DEFAULT;
                default:
                    throw new InvalidOriginException("unsupported origin " + originName);
            }
		}
		/**
		 * Arrays.asList gives a fixed-size list in declaration order, so add and remove on it
		 * throw.
		 */
		public static List<Origin> getAllOrigins() {
			return Arrays.asList(Origin.values());
		}

		/**
		 * The SQL builders append this string straight into queries, and it is also the value kept
		 * in the origin column. Changing a name changes which stored rows match.
		 */
		public String toString() {
			return name;
		}

		/**
		 * Returns the set itself, so any change a caller makes affects every user of that
		 * constant.
		 */
		public Set<Capability> getCapabilities() {
			return capabilities;
		}

		public SupportedSource[] getSupportedSource() {
			return supportedSources;
		}

		/**
		 * Every value must stay lowercase, because from() lowercases its input before comparing it
		 * with these cases.
		 */
		private static class Constants {
			public static final String OMH = "omh";
			public static final String GEOLOCALIZED = "geolocalized";
			public static final String EVENT = "event";
			public static final String FLASHBACK = "flashback";
			public static final String SHARED_LABEL = "shared_label";
			public static final String TAGGED = "tagged";
			public static final String FACE = "face";
		}

		public static class InvalidOriginException extends Exception {
			public InvalidOriginException(String message) {
				super(message);
			}
		}
	}

	/**
	 * The highlight origins that isHighlightOrigin tests against. The field is public and not
	 * final, so code elsewhere can replace the list.
	 */
	public static List<Origin> HighlightsOrigins = Arrays.asList(
			Origin.FLASHBACK,
			Origin.EVENT
	);

	/**
	 * Any failure to parse, such as a null or unknown origin, is caught and reported as false. For
	 * example, "Flashback" gives true and "omh" gives false.
	 */
	public static boolean isHighlightOrigin(String origin) {
		try {
			return HighlightsOrigins.contains(Origin.from(origin));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Both "" and "omh" give true because from() maps both to DEFAULT. Null or an unknown value
	 * gives false.
	 */
	public static boolean isDefaultOrigin(String origin) {
		try {
			return Origin.DEFAULT.equals(Origin.from(origin));
		} catch (Exception e) {
			return false;
		}
	}

	//column names
	public static final String LABEL_TABLE_NAME = "labels";
	/**
	 * These constants are the column names of the labels table. COL_NAMES lists them in the order
	 * the table is created with.
	 */
	public static final String LABEL_ID = "_id";
	public static final String LABEL_NAME = "name";
	public static final String LABEL_GUID = "guid";
	public static final String LABEL_SETID = "set_id";
	public static final String LABEL_ITEM_COUNT = "item_count";
    public static final String LABEL_ORIGIN = "origin";

    public static final String LABEL_DIRTY = "dirty";
	public static final String LABEL_SYNCHRONIZED = "synchronized";
	public static final String LABEL_DELETED = "deleted";
	public static final String LABEL_LAST_UPDATED = "last_updated";
	public static final String LABEL_COVERID = "cover_id";
	public static final String LABEL_COVER_BOUNDARY = "cover_boundary";
	public static final String LABEL_SUGGESTED = "suggested";
	public static final String LABEL_TYPE = "type";
	public static final String LABEL_COLLABORATIVE = "collaborative";

	//label types
	public static final String LABEL_TYPE_GALLERY = "gallery";
	public static final String LABEL_TYPE_DOCS = "docs";
	public static final String LABEL_TYPE_MUSIC = "music";
	public static final String LABEL_TYPE_COLLECTION = "collection";

	/**
	 * Matching uses exact, case-sensitive equals. ["picture"] gives gallery, ["audio"] gives
	 * music, ["file"] gives docs, and any other single value gives collection. Null or empty input
	 * gives null.
	 */
	public static String getLabelTypeFromMediaTypes(List<String> mediaTypes) {
		if(mediaTypes == null || mediaTypes.isEmpty()) {
			return null;
		}

		if(mediaTypes.size() == 1) {
			if(mediaTypes.get(0).equals("picture") ||
					mediaTypes.get(0).equals("video")) {
				return LABEL_TYPE_GALLERY;
			} else if (mediaTypes.get(0).equals("audio")) {
				return LABEL_TYPE_MUSIC;
			} else if (mediaTypes.get(0).equals("file")) {
				return LABEL_TYPE_DOCS;
			} else {
				return LABEL_TYPE_COLLECTION;
			}
		} else if (mediaTypes.size() == 2) {
			if(mediaTypes.contains("picture") &&
					mediaTypes.contains("video")) {
				return LABEL_TYPE_GALLERY;
			} else {
				return LABEL_TYPE_COLLECTION;
			}
		} else {
			return LABEL_TYPE_COLLECTION;
		}
	}

    /**
     * These 15 names are the columns of the labels table. COL_TYPES is read in parallel by index,
     * so adding or reordering a column here means changing COL_TYPES at the same position.
     */
    protected static final String[] COL_NAMES = {
        LABEL_ID, LABEL_NAME, LABEL_GUID, LABEL_SETID, LABEL_ITEM_COUNT, LABEL_ORIGIN,
        LABEL_DIRTY, LABEL_SYNCHRONIZED, LABEL_DELETED, LABEL_LAST_UPDATED, LABEL_COVERID,
        LABEL_SUGGESTED, LABEL_TYPE, LABEL_COLLABORATIVE, LABEL_COVER_BOUNDARY
    };

    /**
     * Holds one type code per entry of COL_NAMES, at the same index; both arrays hold 15 entries.
     */
    protected static final int[] COL_TYPES = {1, 2,
            0, 1, 1,
			0, 1, 1,
			1, 1, 1,
			1, 0, 1,
			0
    };

    //main table of labels
    protected Table table = PlatformFactory.createTable(LABEL_TABLE_NAME, COL_NAMES, COL_TYPES,
			0, true);

    //membership between labels and items
    private LabelsMembership labelsMembership = new LabelsMembership();

    /**
     * This method will return the main labels table
     *
     * @return a table instance representing the labels
     */
    public Table getTable() {
        return table;
    }

    /**
     * This method will return the labels membership object, which provides the interaction between
     * labels and items.
     *
     * @return the LabelsMembership object
     */
    public LabelsMembership getLabelsMemberShip() {
        return labelsMembership;
    }


    /**
     * This method will return the labels membership table
     *
     * @return a table instance representing the labels_membership
     */
    public Table getLabelsMemberShipTable() {
        return labelsMembership.getTable();
    }

    /**
	 * Select string that matches labels that are:<br/>
	 * <ul>
	 * 		<li>Collaborative, received through sharings</li>
	 * 		<li>Belong to either the gallery or files and docs categories</li>
	 * 		<li>Do not have been deleted</li>
	 * </ul>
	 */
	public String createSelectionForCollaborativeLabels() {

		// Only gallery and docs labels can qualify as collaborative here; music and collection are
		// left out.
		List<String> labelTypesForCollaborativeLabels = new ArrayList<String>();
		labelTypesForCollaborativeLabels.add(LABEL_TYPE_GALLERY);
		labelTypesForCollaborativeLabels.add(LABEL_TYPE_DOCS);
		Table labelsMembership = getLabelsMemberShipTable();
		String labelTableName = table.getName();
		String labelsMembershipName = labelsMembership.getName();

		StringBuffer selection = new StringBuffer();

		// The join condition names the membership table's label_id, so the query that uses this
		// selection must include the membership table among its tables.
		selection.append(labelTableName).append('.').append(LABEL_ID).append('=')
				.append(labelsMembershipName).append('.')
				.append("label_id").append(" AND ")
				.append(labelTableName).append('.').append(LABEL_DELETED)
				.append(" = 0 AND ")
				.append(labelTableName).append('.').append(LABEL_TYPE)
				.append(" IN (");

		// Writes a comma-separated, double-quoted list: ("gallery", "docs").
		for (int i = 0; i < labelTypesForCollaborativeLabels.size(); i++) {
			if (i > 0) { selection.append(", "); }
			selection.append("\"").append(labelTypesForCollaborativeLabels.get(i)).append("\"");
		}

		// The resulting condition is origin "shared_label", or origin "omh" with a set_id other
		// than -1. upgradeDBWithShareLabelFeature gives set_id a default of -1, so a default label
		// counts only once it has a real set id.
		selection.append(") ")
				.append("AND ")
				.append("(").append(labelTableName).append('.').append(LABEL_ORIGIN).append(" = \"")
				.append(Origin.SHARED).append("\"").append(" OR ")
				.append("(").append(labelTableName).append('.').append(LABEL_ORIGIN).append(" = \"")
				.append(Origin.DEFAULT).append("\"").append(" AND ")
				.append(labelTableName).append('.').append(Labels.LABEL_SETID).append(" <> -1))");

		return selection.toString();
	}
    
	/**
	 * 
	 * Returns the SQL select condition to retrieve the labels and the item_guids from the
	 * membership table. It creates a match between the labels and the membership table.
	 * 
	 * @param origins
	 * 			String array of origins to filter the membership table ex: omh
	 * @param labelType
	 * 			label_type to filter the membership table
	 */
	public String createMembershipAndMetadataSelection(String[] origins, String labelType) {
		// Calls the full overload without the shared clause and with -1, which adds no exclusion
		// by id.
		return createMembershipAndMetadataSelection(origins, labelType, false, -1);
	}

	/**
	 * Returns the labels whose membership rows carry the given item guid, optionally limited to
	 * the given origins. Null or empty origins skip the origin filter. Any exception while
	 * building or running the query is logged and gives an empty list.
	 */
	public List<Label> getLabelsByItemGuid(String itemGuid, List<String> origins) {
		Log.debug(TAG_LOG, () -> "Loading labels given an item guid and origins: itemGuid: " +
				itemGuid);

		Table table = getTable();
		Table labelsMembershipTable = getLabelsMemberShipTable();
		QueryResult queryResult = null;
		List<Label> labels = null;
		StringBuilder selectionBuilder = new StringBuilder();

		try {
			// Builds "<labels>.origin IN ('a','b') AND " as a prefix. Each value goes through
			// quoteSqlLiteral, so quotes inside origins are doubled.
			if (origins != null && !origins.isEmpty()) {
				selectionBuilder.append(table.getName()).append('.').append(LABEL_ORIGIN)
						.append(" IN (");
				for (int i = 0; i < origins.size(); i++) {
					if (i > 0) selectionBuilder.append(",");
					selectionBuilder.append(quoteSqlLiteral(origins.get(i)));
				}
				selectionBuilder.append(") ");
				selectionBuilder.append("AND ");
			}

			// This join keeps the labels that have a membership row for the item guid, and the
			// selection ends with the quoted guid.
			selectionBuilder.append(labelsMembershipTable.getName()).append('.').append("label_id")
					.append(" = ").append(table.getName()).append('.').append(LABEL_ID).append(" AND ")
					.append(labelsMembershipTable.getName()).append('.').append("item_guid").append(" = ")
					.append(quoteSqlLiteral(itemGuid));

			String selection = selectionBuilder.toString();

			// Both tables are opened before the joined query, because the FROM list built below
			// names both of them.
			table.open();
			labelsMembershipTable.open();

			// A null projection fetches every field. getLabel needs that, since it looks up the
			// item count, collaborative, guid, name, set, origin and type columns by name and
			// throws if one is missing.
			queryResult = table.query(
					null, //to retrieve all fields
					null,
					selection,
					null,
					table.getName() + ", " + labelsMembershipTable.getName(),
					table.getName() + "." + LABEL_ID,
					null,
					null,
					null,
					true
			);

			labels = new ArrayList<Label>();

			Tuple tuple = null;

			while(queryResult.hasMoreElements()) {
				tuple = queryResult.nextElement();
				// Null tuples are skipped, so the list holds only converted rows.
				if (tuple != null) {
					labels.add(getLabel(tuple));
				}
			}

		} catch (Exception ex) {
			Log.error(TAG_LOG, () -> "Error getting the labels from DB by item guid: " + itemGuid, ex);
			labels = new ArrayList<Label>();
		} finally {
			// The query result is closed on both the success path and the error path. The tables
			// opened above are left open.
			if (queryResult != null) {
				queryResult.close();
			}
		}

		return labels;
	}


	/**
	 * 
	 * Returns the SQL select condition to retrieve the labels and the item_guids from the
	 * membership table. It creates a match between the labels and the membership table.
	 * 
	 * @param origins
	 * 				String array of origins to filter the membership table ex: omh
	 * @param type
	 * 				label_type to filter the membership table
	 * @param includeSharedOrigin
	 * 				boolean flag to enable querying by origin shared
	 * @param labelId
	 * 			id of a label to exclude from the selection, ignored when negative
	 */
	public String createMembershipAndMetadataSelection(String[] origins, String type, 
			boolean includeSharedOrigin, long labelId) {

		// origins must be non-null, because its length is read. An empty array produces an empty
		// "IN ()" list.
		Table labelsMembership = getLabelsMemberShipTable();
		String labelTableName = table.getName();
		String labelsMembershipName = labelsMembership.getName();

		StringBuffer selection = new StringBuffer();
		

		// The opening parenthesis groups the IN list with the shared clause. Without it, SQL
		// applies AND before OR, and the conditions that follow would bind only to the shared
		// branch.
		if(includeSharedOrigin) { selection.append("( "); }

		selection.append(labelTableName).append('.').append(LABEL_ORIGIN).append(" IN (");
		for (int i = 0; i < origins.length; i++) {
			if (i > 0) { selection.append(","); }
			selection.append(quoteSqlLiteral(origins[i]));
		}

		selection.append(") ");

		// Adds labels with origin "shared_label" and collaborative = 1. The ")) " closes both the
		// inner group and the group opened above.
		if(includeSharedOrigin) {
			selection.append("OR ( ")
					.append(labelTableName).append('.').append(LABEL_ORIGIN).append(" = ")
					.append("\"").append(Origin.SHARED.toString()).append("\"")
					.append(" AND ")
					.append(labelTableName).append('.').append(LABEL_COLLABORATIVE).append(" = ")
				    .append("1")
				    .append(" )) ");
		}

		selection.append("AND ");

		// The type column is written without a table prefix and compared with LIKE. A value
		// containing % or _ therefore matches as a pattern rather than as literal text.
		if(StringUtil.isNotNullNorEmpty(type)) {
			selection.append(LABEL_TYPE).append(" LIKE ").append(quoteSqlLiteral(type)).append(" AND ");
		}

		// Example with L as the labels table name and M as the membership table name. For ["omh"],
		// "gallery", false and 7 this gives: L.origin IN ('omh') AND type LIKE 'gallery' AND
		// M.label_id=L._id AND L.deleted = 0 AND L._id != 7.
		selection.append(labelsMembershipName).append('.').append("label_id").append('=').append(labelTableName)
				.append('.').append(LABEL_ID).append(" AND ").append(labelTableName)
				.append('.').append(LABEL_DELETED).append(" = 0");

		// When "tagged" is one of the origins, only rows with suggested = 1 are kept. Note that
		// this filter then applies to every origin in the list, not just to tagged labels.
		if(containsTaggedOrigin(origins)) {
			selection.append(" AND ").append(labelTableName)
					.append('.').append(LABEL_SUGGESTED).append(" = 1");
		}

		
		// Id 0 is a valid exclusion; only a negative id turns the clause off.
		if (labelId >= 0) {
			
			selection.append(" AND ").append(labelTableName).append('.').append(LABEL_ID).append(" != ")
					.append(labelId);
		}

		return selection.toString();
	}

	/**
	 * Wraps the value in single quotes and doubles any quotes inside it, so it's becomes 'it''s'.
	 * String.valueOf turns null into the text 'null'.
	 */
	private static String quoteSqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * The comparison is exact and case-sensitive, so "Tagged" does not add the suggested filter.
	 */
	private boolean containsTaggedOrigin(String[] origins) {
		for(String origin:origins) {
			if(Origin.TAGGED.toString().equals(origin)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * Adds the necessary columns for sharing label to the label table
	 * 
	 * @throws IOException
	 */
    public void  upgradeDBWithShareLabelFeature() throws IOException {

		// lastUpdatedCol, columnType and defaultValue are reused to hold each column in turn. Both
		// set_id and item_count are added as integers defaulting to -1.
		String lastUpdatedCol = Labels.LABEL_SETID;
		String columnType = "integer";
		String defaultValue = "-1";
		
		
		SQLTable table = (SQLTable) this.table;
		table.open();

		try {
			// setTransactionSuccessful runs only if both addColumn calls return. The inner finally
			// always ends the transaction, and the outer finally always closes the table.
			table.beginTransaction();
			try {
				table.addColumn(lastUpdatedCol, columnType, defaultValue);

				lastUpdatedCol = Labels.LABEL_ITEM_COUNT;
				columnType = "integer";
				defaultValue = "-1";

				table.addColumn(lastUpdatedCol, columnType, defaultValue);


				table.setTransactionSuccessful();
			} finally {
				table.endTransaction();
			}

		} finally {
			table.close();
		}
	}
	
	/**
	 * 
	 * Recreates the labels table adding the origin column and copies the existing labels
	 * into it. The copied rows have no origin value.
	 * 
	 * @throws IOException
	 * @throws Table.ConstraintViolationException
	 */
	public void upgradeDBWithOrigin() throws IOException, Table.ConstraintViolationException {

		String[] new_col_names = {
				LABEL_ID, LABEL_NAME, LABEL_GUID, LABEL_SETID, LABEL_ITEM_COUNT, LABEL_ORIGIN,
				LABEL_DIRTY, LABEL_SYNCHRONIZED, LABEL_DELETED
		};

		// All existing rows are read before the drop. getAllLabelsFromDB opens and closes the
		// table itself, and reading after the DROP would find nothing to copy.
		List<Tuple> labels = getAllLabelsFromDB(
				new String[] {
						LABEL_ID, LABEL_NAME, LABEL_GUID, LABEL_SETID, LABEL_ITEM_COUNT,
						LABEL_DIRTY, LABEL_SYNCHRONIZED, LABEL_DELETED
				}
		);

		table.beginTransaction();

		try {
            // drop the table so it can be recreated with the origin column
			((SQLTable) table).execSQL("DROP TABLE " + LABEL_TABLE_NAME + ";");

			// Holds nine type codes, parallel by index to new_col_names, with origin at index 5.
			int[] new_col_types = {
					1, 2, 0,
					1, 1, 0,
					1, 1, 1
			};

			// Replacing the field means getTable and every later call, including the commit and
			// close below, act on the new nine-column instance. The other upgrade methods add the
			// remaining columns with addColumn.
			table = PlatformFactory.createTable(
					LABEL_TABLE_NAME, new_col_names, new_col_types, 0, true);
			table.open();

			// Each field is looked up by column name on both tuples, so the origin column inserted
			// in the middle does not shift the copy. Origin is never set, which leaves it empty
			// for addOriginToOldLabels to fill.
			for (Tuple oldTuple : labels) {
				Tuple newTuple = table.createNewRow();

				newTuple.setField(newTuple.getColIndexOrThrow(LABEL_ID),
						oldTuple.getField(oldTuple.getColIndexOrThrow(LABEL_ID)));
				newTuple.setField(newTuple.getColIndexOrThrow(LABEL_NAME),
						oldTuple.getField(oldTuple.getColIndexOrThrow(LABEL_NAME)));
				newTuple.setField(newTuple.getColIndexOrThrow(LABEL_GUID),
						oldTuple.getField(oldTuple.getColIndexOrThrow(LABEL_GUID)));
				newTuple.setField(newTuple.getColIndexOrThrow(LABEL_SETID),
						oldTuple.getField(oldTuple.getColIndexOrThrow(LABEL_SETID)));
				newTuple.setField(newTuple.getColIndexOrThrow(LABEL_DIRTY),
						oldTuple.getField(oldTuple.getColIndexOrThrow(LABEL_DIRTY)));
				newTuple.setField(newTuple.getColIndexOrThrow(LABEL_ITEM_COUNT),
						oldTuple.getField(oldTuple.getColIndexOrThrow(LABEL_ITEM_COUNT)));
				newTuple.setField(newTuple.getColIndexOrThrow(LABEL_SYNCHRONIZED),
						oldTuple.getField(oldTuple.getColIndexOrThrow(LABEL_SYNCHRONIZED)));
				newTuple.setField(newTuple.getColIndexOrThrow(LABEL_DELETED),
						oldTuple.getField(oldTuple.getColIndexOrThrow(LABEL_DELETED)));

				table.insert(newTuple);
			}

			table.setTransactionSuccessful();
		} catch (Exception e) {
			if (Log.isLoggable(Log.ERROR)) {
				Log.error(TAG_LOG, "Error during DB migration for 15.5", e);
				throw e;
			}
		} finally {
			// Ending the transaction and closing the table are done together. A failure in either
			// one is logged and rethrown.
			try {
				table.endTransaction();
				table.close();
			} catch (Exception e){
				Log.error(TAG_LOG, "Error during DB migration for 15.5", e);
				throw e;
			}
		}
	}

	/**
	 * 
	 * Adds the necessary columns to the label table for the Cannonau release
	 * 
	 * @throws IOException
	 */
	public void upgradeDBToCannonau() throws IOException {
	
		// Adds last_updated as integer and cover_id as long, both without defaults, and suggested
		// as long defaulting to 0. With that default, existing rows fail the suggested = 1 filter
		// used for tagged origins.
		String lastUpdatedCol = Labels.LABEL_LAST_UPDATED;
		String columnType = "integer";
		String defaultValue = null;
		
		SQLTable table = (SQLTable) this.table;
		table.open();

		try {
			table.beginTransaction();
			try {
				table.addColumn(lastUpdatedCol, columnType);
				
				lastUpdatedCol = Labels.LABEL_COVERID;
				columnType = "long";
				table.addColumn(lastUpdatedCol, columnType);
				
				lastUpdatedCol = Labels.LABEL_SUGGESTED;
				columnType = "long";
				defaultValue = "0";
				table.addColumn(lastUpdatedCol, columnType, defaultValue);
				
				table.setTransactionSuccessful();
			
			} catch (Exception e) {
				Log.error(TAG_LOG, "Error adding last_updated column to database.", e);
			} finally {
				try { table.endTransaction(); } catch (IOException e) {}
			}

		} finally {
			try { table.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * 
	 * Adds the necessary columns to the label table for the Dolcetto release
	 * 
	 * @throws IOException
	 */
	public void upgradeDBToDolcetto() throws IOException {
	
		// Adds the type column as text without a default. Existing rows therefore have no type,
		// and getSourcePluginForLabel reloads the label when its type is empty.
		String lastUpdatedCol = Labels.LABEL_TYPE;
		String columnType = "text";
		
		SQLTable table = (SQLTable) this.table;
		table.open();

		try {
			table.beginTransaction();
			try {
				table.addColumn(lastUpdatedCol, columnType);
				
				table.setTransactionSuccessful();
			
			} catch (Exception e) {
				Log.error(TAG_LOG, "Error adding type column to database.", e);
			} finally {
				try { table.endTransaction(); } catch (IOException e) {}
			}

		} finally {
			try { table.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Adds the collaborative column to the label table
	 * 
	 * @throws Exception
	 */
	public void addCollaborativeColumn() throws Exception {
		SQLTable table = (SQLTable) this.table;
		table.open();

		table.beginTransaction();
		try {
			// With a default of 0, existing rows read as not collaborative in getLabel, which
			// treats only the value 1 as true.
			table.addColumn(Labels.LABEL_COLLABORATIVE, "long", "0");
			
			table.setTransactionSuccessful();
		
		} catch (Exception e) {
			Log.error(TAG_LOG, () -> "Error adding '" + Labels.LABEL_COLLABORATIVE
					+ "' column to database.", e);
			// Unlike the release upgrades above, a failure here is rethrown after being logged.
			throw e;
		} finally {
			try { table.endTransaction(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Adds the necessary columns to the label table to handle cover boundary
	 * 
	 * @throws Exception
	 */
	public void addBoundaryColumn() throws Exception {
		SQLTable table = (SQLTable) this.table;
		table.open();

		table.beginTransaction();
		try {
			// Adds the cover boundary column with no default, so existing rows start without a
			// boundary. Failures are logged and rethrown.
			table.addColumn(Labels.LABEL_COVER_BOUNDARY, "string", null);
			
			table.setTransactionSuccessful();
		
		} catch (Exception e) {
			Log.error(TAG_LOG, () -> "Error adding '" + Labels.LABEL_COVER_BOUNDARY
					+ "' column to database.", e);
			throw e;
		} finally {
			try { table.endTransaction(); } catch (IOException e) {}
		}
	}

	/**
	 * Assigns the default origin to the labels stored without one, then clears the pending
	 * upgrade flag in the configuration.
	 */
	public void addOriginToOldLabels(Controller controller) {
		Configuration configuration = controller.getConfiguration();
		SQLTable table = (SQLTable) this.table;
		// Selects the rows whose origin is NULL or the empty string, which are the rows written
		// before the origin column existed.
		String rawSelection = new StringBuffer()
				.append(LABEL_ORIGIN).append(" IS NULL ")
				.append(" OR ").append(LABEL_ORIGIN).append(" LIKE ").append("''").toString();
		QueryResult queryResult = null;
		try {
			table.open();
			QueryFilter filter = table.createQueryFilter();

			queryResult = table.queryWithRawSelection(filter, rawSelection);
			while (queryResult.hasMoreElements()) {
				Tuple cursor = queryResult.nextElement();
				// Builds a row keyed by the existing _id, sets only its origin to "omh", and
				// passes it to update.
				Tuple tuple = table.createNewRow(cursor.getLongField(cursor.getColIndexOrThrow(LABEL_ID)));
				tuple.setField(tuple.getColIndexOrThrow(LABEL_ORIGIN), Origin.DEFAULT.toString());
				table.update(tuple);
			}
			queryResult.close();
		} catch (IOException | Table.ConstraintViolationException e) {
			Log.error(TAG_LOG,"Error adding omh to old labels existence",e);
		} finally {
			try {
				table.close();
			} catch (IOException e) {}
			try {
				if (queryResult != null) {
					queryResult.close();
				}
			} catch (Exception e) {

			}

		}
		// The pending flag is cleared and saved after the finally block, whether or not the loop
		// above completed.
		configuration.setOldLabelsUpgradePending(false);
		configuration.save();
	}
	
	/**
	 * Looks the row up by its key in the labels table and returns the tuple, or null when there is
	 * none.
	 */
	public Tuple getLabelWithLabelId(long labelId) {
		Tuple cursor = MediaMetadataUtils.retrieveItemTuple(labelId, table);
		if (cursor != null) {
			return cursor;
		} else {
			return null;
		}
	}

	/**
	 * This method will allow the retrieval of a label with the specified label ID.
	 *
	 * @return a Label object representing the label.
	 */
    public Label getLabel(long labelId) {

        // Retrieve the value from the DB.
		Tuple tuple = getLabelWithLabelId(labelId);
		// A missing row gives null rather than an exception.
		if(tuple == null) {
			return null;
		}
		return getLabel(tuple);
    }

    /**
	 * This method will allow the retrieval of a label with the specified label GUID.
	 *
	 * @return a Label object representing the label.
	 */
	public Label getLabelByGuid(String labelGuid) {

		// Retrieve the value from the DB.
		Tuple cursor = MediaMetadataUtils.findItemWithValue(LABEL_GUID, labelGuid, table);
		// Gives null when no row has this guid.
		if (cursor == null) {
			return null;
		}
		return getLabel(cursor);
	}

	/**
	 * Static, so it works on any tuple that has the label columns, including rows from the joined
	 * query. A missing item count becomes 0. Collaborative is true only for the value 1, so null
	 * or 0 give false.
	 */
	public static Label getLabel(Tuple tuple) {
		Long itemCount = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow(
				LABEL_ITEM_COUNT));
		if (itemCount == null) {
			itemCount = 0L;
		}
		Long collaborative = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow(
				LABEL_COLLABORATIVE));
		boolean isCollaborative = collaborative != null && collaborative == 1;

		// The cover is built from the same tuple through CoverRepository.
		Cover cover = CoverRepository.getInstance().getCover(tuple);

		// The key is cast to Long, so tuples from this table must carry a Long key.
		return new Label((Long) tuple.getKey(),
				tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(
						Labels.LABEL_GUID)),
				tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(
						Labels.LABEL_NAME)),
				tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow(
						Labels.LABEL_SETID)),
				tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(
						Labels.LABEL_ORIGIN)),
				cover,
				tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow(
						Labels.LABEL_TYPE)),
				itemCount.intValue(),
				isCollaborative);
	}

	public long getCoverId(long labelId){
		// Goes through the Labels instance held by the Controller singleton rather than this one.
		// The label must exist, because a null from getLabel is dereferenced here.
		Controller controller = Controller.getInstance();
		Label label = controller.getLabels().getLabel(labelId);
		return label.getCoverId();
    }

	/**
	 * Returns the SourcePlugin which was used to create this label from the labelType only.
	 */
	public SourcePlugin getSourcePluginForLabel(RefreshablePluginManager refreshablePluginManager, Label label) {
		String labelType = label.getLabelType();

		// A label with an empty type is reloaded from the database, because the passed object may
		// lack a type that the stored row has.
		if (StringUtil.isNullOrEmpty(labelType)) {
			label = getLabel(label.getId());
		}

		// A null here means the reload found no row for the id.
		if (label == null) {
			Log.error(TAG_LOG, () -> "getLabel from DB returned null: label cannot be found!");
			return null;
		}
		return getSourcePluginForLabel(refreshablePluginManager, label.getLabelType());
	}

	/**
	 * Returns the SourcePlugin which was used to create this label from the labelType only.
	 */
	public SourcePlugin getSourcePluginForLabel(RefreshablePluginManager refreshablePluginManager, String labelType) {
		SourcePlugin sourcePlugin;
		// labelType must be non-null, because a switch on a null String throws
		// NullPointerException. Gallery, music and docs map to their plugin ids. Collection and
		// any other value are logged and give null.
		switch (labelType) {
			case LABEL_TYPE_GALLERY:
				sourcePlugin = refreshablePluginManager.getSourcePlugin(RefreshablePluginManager.GALLERY_ID);
				break;
			case LABEL_TYPE_MUSIC:
				sourcePlugin = refreshablePluginManager.getSourcePlugin(
						RefreshablePluginManager.MUSIC_ID);
				break;
			case LABEL_TYPE_DOCS:
				sourcePlugin = refreshablePluginManager.getSourcePlugin(
						RefreshablePluginManager.FILES_ID);
				break;
			default:
				Log.error(TAG_LOG,
						() -> "Cannot get the SourcePlugin for the label because the labelType is unknown: " + labelType);
				sourcePlugin = null;
				break;
		}
		return sourcePlugin;
	}

    /**
     * Opens the table, fetches the row by key, sets one column to a long value, writes it back and
     * closes the table. If no row is found, it logs and returns without changing anything.
     */
    private void changeLongField(long labelId, String labelField, long value) {
        Table table = getTable();

        QueryResult queryResult = null;
        Tuple cursor = null;
        try {
        	table.open();
            QueryFilter queryFilter = table.createQueryFilter(
					labelId         // key
			);
            queryResult = table.query(queryFilter);
            if(queryResult.hasMoreElements()) {
            	cursor = queryResult.nextElement();
			}
            if(Objects.isNull(cursor)){
				if(Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG_LOG, "Unable to retrieve label from table");
				}
				return;
			}
            cursor.setField(table.getColIndexOrThrow(labelField), value);
            table.update(cursor);
            table.close();
        } catch (Exception exc) {
			if(Log.isLoggable(Log.DEBUG)) {
				Log.error(TAG_LOG, "Unable to set value of \"" + labelField + "\" to " + value + " : ", exc);
			}
        } finally {
        	if(Objects.nonNull(queryResult)) {
				queryResult.close();
			}
        }
    }

    /**
     * This method will change the value on the "deleted" field.
     *
     * @param labelId - The mapped id for the media label.
     * @param deleteFlag - This boolean dictates the value we'll be setting the "deleted" field to.
     */
    public void changeLabelDeleteField(long labelId, boolean deleteFlag) {
        // true is stored as 1 and false as 0. The selection builders treat deleted = 0 as a live
        // label.
        changeLongField(labelId, LABEL_DELETED, (deleteFlag) ? 1 : 0);
    }

	/**
	 * This method will change the value of the "dirty" field.
	 *
	 * @param labelId - The mapped id for the media label.
	 * @param dirty - This boolean dictates the value we'll be setting the "dirty" field to.
	 */
	public void changeLabelDirtyField(long labelId, boolean dirty) {
		// Stored the same way as deleted: true becomes 1 and false becomes 0.
		changeLongField(labelId, LABEL_DIRTY, (dirty) ? 1 : 0);
	}

	/**
     * This method will change the value on the "name" field.
     *
     * @param labelId - The mapped id for the media label.
     * @param newName - This is the value we'll be setting to the "name" field.
     */
    public void renameLabel(long labelId, String newName) {
        // Follows the same pattern as changeLongField, but closes the query result right after
        // reading the row, before the update.
        Table table = getTable();

        QueryResult queryResult =  null;
        Tuple cursor = null;
        try {
        	table.open();
            QueryFilter queryFilter = table.createQueryFilter(
					labelId         // key
            );
            queryResult = table.query(queryFilter);
			try {
				if (queryResult.hasMoreElements()) {
					cursor = queryResult.nextElement();
				}
			} finally {
				queryResult.close();
			}
            if(Objects.isNull(cursor)){
				if(Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG_LOG, "Unable to retrieve label from table");
				}
				return;
			}
            cursor.setField(table.getColIndexOrThrow(LABEL_NAME), newName);
            table.update(cursor);
            table.close();
        } catch (Exception exc) {
			if(Log.isLoggable(Log.DEBUG)) {
				Log.error(TAG_LOG, "Unable to rename label locally", exc);
			}
        }
    }

	/**
	 * This method will set the cover image for this Label.
	 *
	 * @param coverImageId -
	 *            The mapping item_id for the media.
	 * @param labelId -
	 * 			  ID of the label that is being set the new cover.
	 */
	@Deprecated
	public void setCover(Long coverImageId, long labelId) {
		// Wraps the item id in a new Cover and lets CoverRepository store it for the label.
		Cover cover = new Cover();
		cover.setCoverItemId(coverImageId);
		CoverRepository.getInstance().updateCover(labelId, cover);
	}

    /**
     * This method will clear the labels and membership tables and the label users.
     */
    public void reset() {
        // The steps run in order: labels, then membership, then label users. A failure stops the
        // remaining steps, and it is logged, not rethrown.
        try {
            table.open();
            table.reset();
            Table membershipTable = getLabelsMemberShipTable();
            membershipTable.open();
            membershipTable.reset();

			LabelUsersRepository.getInstance().reset();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to reset labels table", e);
        } finally {
            // Only the labels table is closed here; the membership table stays open.
            try { table.close(); }
            catch (Exception e) {}
        }
    }

	public static String computeSortOrder(String tableName,
										  LinkedHashMap<String, Boolean> sortPreferencesLinkedHashMap) {
		// Turns each entry into a sort term, in the map's insertion order, and joins the terms
		// with ", ". An empty map gives "" through blockingGet's default.
		return Observable.fromIterable(sortPreferencesLinkedHashMap.entrySet())
				.map((entry) -> singleFieldOrder(tableName, entry.getKey(), entry.getValue()))
				.reduce((oldval, newval) -> oldval + ", " + newval)
				.blockingGet("");
	}

	/**
	 * Example: "labels", "name", true gives labels.name IS NULL OR labels.name='', labels.name
	 * COLLATE LOCALIZED ASC. The first term has no direction and sorts ascending, so rows with a
	 * value (0) come before null or empty rows (1). The flag only affects the second term.
	 */
	private static String singleFieldOrder(String tableName, String fieldName, boolean ascending) {
		return tableName + "." + fieldName + " IS NULL OR " + tableName + "." + fieldName + "='', "
				+ tableName + "." + fieldName + " COLLATE LOCALIZED " + (ascending ? "ASC" : "DESC");
	}

	/**
	 * Wraps a single column in a one-entry map so it goes through the same code path.
	 */
	public static String computeSortOrder(String tableName, String columnName, boolean ascending) {
		LinkedHashMap<String, Boolean> sortPreferencesLinkedHashMap = new LinkedHashMap<>();
		sortPreferencesLinkedHashMap.put(columnName, ascending);
		return computeSortOrder(tableName, sortPreferencesLinkedHashMap);
    }

	/**
	 * Projects only the requested columns and collects every tuple. The query result and the table
	 * are closed before the list is returned.
	 */
	private List<Tuple> getAllLabelsFromDB(String[] projection) throws IOException {
    	List<Tuple> labels = new ArrayList<Tuple>();

    	Table table = this.table;
		try {
			table.open();
			QueryFilter queryFilter = table.createQueryFilter();
			queryFilter.setProjection(projection);
            QueryResult queryResult = table.query(queryFilter);
            try {
                while (queryResult.hasMoreElements()) {
                    labels.add(queryResult.nextElement());
                }
            } finally {
                queryResult.close();
            }
        } finally {
            if (table != null) {
				table.close();
            }
        }

        return labels;
    }

	/**
	 * Counts the membership rows for the label, then writes that number into item_count. Failures
	 * are logged without the exception and are not rethrown.
	 */
	public void updateLabelCount(long labelId) {
		//first count the items associated with the label in the relationship table
		int items = labelsMembership.countItemsForLabel(labelId);

		try {
			//update the label in the label table to contain the correct count for the relationships
			table.open();
			Tuple tuple = MediaMetadataUtils.retrieveItemTuple(labelId, table);
			tuple.setField(tuple.getColIndexOrThrow(Labels.LABEL_ITEM_COUNT), items);
			table.update(tuple);
		} catch (Exception e) {
			Log.error(TAG_LOG, "Error while updating label count");
		} finally {
			try {
				table.close();
			} catch (Exception ex){}
		}
    }

	/**
	 * Counts rows that pass value filters on origin and on deleted with 0, using the result count
	 * instead of reading tuples. An IOException is printed and gives -1, so a negative value means
	 * failure. Rows with an empty origin only count as "omh" after addOriginToOldLabels has run.
	 */
	public Integer getLabelCountForOrigin(String origin) {
		String sql = "SELECT COUNT(*) FROM " + LABEL_TABLE_NAME + " WHERE " + LABEL_ORIGIN + " = '" + origin + "' AND " + LABEL_DELETED + " = 0";
		Table table = this.getTable();
		try {
			table.open();
			QueryFilter queryFilter = this.table.createQueryFilter();
			queryFilter.setProjection(new String[]{LABEL_ORIGIN, LABEL_DELETED});
			queryFilter.addValueFilter(this.table.getColIndexOrThrow(LABEL_ORIGIN), true, 0, origin);
			queryFilter.addValueFilter(this.table.getColIndexOrThrow(LABEL_DELETED), true, 0, 0);
			QueryResult queryResult = table.query(queryFilter);
			int size = queryResult.getCount();
			queryResult.close();
			return size;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
