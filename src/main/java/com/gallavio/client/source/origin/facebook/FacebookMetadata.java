/*
 * Keeps the Facebook origin details of media items (publisher, album, link, posting date, width,
 * height, tagged flag) in an SQL table keyed by metadata_item_id, and searches them by text. The
 * constructor builds the table through PlatformFactory, with a name taken from the source tag.
 * fillTupleWithJSONOrigin copies a JSON origin into a tuple the caller supplies, and
 * getItemWithMetadataId reads one row back. doesTableHaveResources and getMetadataIdsFromList each
 * open the table and close it again in finally.
 */
package com.gallavio.client.source.origin.facebook;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FacebookMetadata implements OriginMetadata {
    
    public static final String FACEBOOK_PUBLISHER = "facebook_publisher";
    public static final String FACEBOOK_ALBUM = "facebook_album";
    public static final String FACEBOOK_LINK = "facebook_link";
    public static final String FACEBOOK_POSTING_DATE = "facebook_posting_date";
    public static final String FACEBOOK_WIDTH = "facebook_width";
    public static final String FACEBOOK_HEIGHT = "facebook_height";
    public static final String FACEBOOK_TAGGED = "facebook_tagged";
    
    /**
     * Parallel to METADATA_COL_TYPES: the type at index i belongs to the name at index i, so a new
     * column must be added to both arrays at the same position.
     */
    private static final String[] METADATA_COL_NAMES =
            new String[] { 
            "_id", "metadata_item_id", 
            FACEBOOK_PUBLISHER, FACEBOOK_ALBUM, 
            FACEBOOK_LINK, FACEBOOK_POSTING_DATE, 
            FACEBOOK_WIDTH, FACEBOOK_HEIGHT,
            FACEBOOK_TAGGED};
    
    private static final int[] METADATA_COL_TYPES =
            new int[] { 
            1, 1,
            0, 0,
            0, 1,
            1, 1,
            1 };
    
    private SQLTable table;
    
    public FacebookMetadata(SourcePlugin sourcePlugin) {
        // The plugin tag becomes the table-name prefix.
        this(sourcePlugin.getTag());
    }
    
    public FacebookMetadata(String prefix) {
        table = (SQLTable)PlatformFactory.createTable( 
                getTableName(prefix),
                METADATA_COL_NAMES, METADATA_COL_TYPES, 0, true);
    }
    
    private String getTableName(String prefix) {
        String result;
        // The "pictures" tag gets the bare name "facebook_metadata"; any other tag, for example
        // "videos", gives "videos_facebook_metadata".
        if("pictures".equals(prefix)) {
            result = "facebook_metadata";
        } else {
            result = prefix + "_facebook_metadata";
        }
        return result;
    }
    
    @Override
    public SQLTable getTable() {
        return table;
    }
    
    @Override
    public void fillTupleWithJSONOrigin(Tuple t,
                                        MediaJSONObject.JSONOrigin origin,
                                        Long metadataId) {
        // A null origin leaves the tuple unchanged, including its metadata_item_id.
        if(origin != null) {
            t.setField(t.getColIndexOrThrow("metadata_item_id"),     metadataId);
            t.setField(t.getColIndexOrThrow(FACEBOOK_PUBLISHER), origin.getPublisher());
            t.setField(t.getColIndexOrThrow(FACEBOOK_ALBUM), origin.getAlbum());
            t.setField(t.getColIndexOrThrow(FACEBOOK_LINK), origin.getLink());
            t.setField(t.getColIndexOrThrow(FACEBOOK_POSTING_DATE), origin.getPostingDate());
            // Width and height are unboxed to int, then widened to long before they are stored.
            t.setField(t.getColIndexOrThrow(FACEBOOK_WIDTH), (long)origin.getWidth().intValue());
            t.setField(t.getColIndexOrThrow(FACEBOOK_HEIGHT), (long)origin.getHeight().intValue());
            // A missing tagged value leaves that column unset; true is stored as 1 and false as 0.
            if(origin.getTagged() != null) {
                boolean tagged = origin.getTagged().booleanValue();
                t.setField(t.getColIndexOrThrow(FACEBOOK_TAGGED), tagged ? 1L : 0L);
            }
        }
    }
    
    @Override
    public Tuple getItemWithMetadataId(Long metadataId) {
        // Delegates the lookup to MediaMetadataUtils, matching the metadata_item_id column of this
        // table.
        return MediaMetadataUtils.findItemWithValue("metadata_item_id", metadataId, getTable());
    }
    
    /**
     * Returns true when the query yields at least one row, and false when there is no table or an
     * IOException occurs.
     */
    public boolean doesTableHaveResources() {
        if (table == null) {
            return false;
        }
        QueryResult results = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            results = table.query(filter);
            return results.hasMoreElements();
        } catch (IOException e) {
            return false;
        } finally {
            // The table is closed first. If the query failed, results is still null; the exception
            // its close then throws is absorbed by the catch.
            try {
                table.close();
            } catch (IOException e) {

            }
            try {
                results.close();
            } catch (Exception e) {

            }
        }
    }
    public List<Long> getMetadataIdsFromList(String searchTerm) {
        List<Long> metadataIds = new ArrayList<Long>();
        if (table == null) {
            return metadataIds;
        }
        // Skips the search when the table is empty. The check closes the table again, so it is
        // reopened below.
        if (doesTableHaveResources()) {
            // Wraps the term for substring matching: "beach" becomes "%beach%", which matches any
            // album or publisher containing "beach". The ESCAPE clause makes backslash the escape
            // character, so a term containing "\%" matches a literal percent sign.
            String filter = "%" + searchTerm + "%";

            QueryResult results = null;
            try {
                table.open();
                // Looking for any type of string matching in the album and the publisher
                results = table.query(
                        new String[] { 
                            "metadata_item_id" 
                        }, null, FACEBOOK_ALBUM + " LIKE ? ESCAPE '\\' "
                                + "OR " + FACEBOOK_PUBLISHER + " LIKE ? ESCAPE '\\' "
                        , new String[] { filter, filter }, null,
                        null, null, null, null, true);

                // Each matching row adds its id. After an IOException the list keeps the ids
                // gathered up to that point.
                while (results.hasMoreElements()) {
                    Tuple t = results.nextElement();
                    Long id = t.getLongField(t.getColIndexOrThrow("metadata_item_id"));
                    metadataIds.add(id);
                }
            } catch (IOException e) {

            } finally {
                try {
                    table.close();
                } catch (IOException e) {

                }
                try {
                    results.close();
                } catch (Exception e) {

                }
            }
        }
        return metadataIds;
    }
}
