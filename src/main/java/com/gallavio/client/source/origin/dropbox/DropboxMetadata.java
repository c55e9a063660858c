/*
 * Stores Dropbox origin details (path and link) for media items in a separate SQL table for each
 * source, named from the source tag and linked to media items by metadata_item_id.
 * fillTupleWithJSONOrigin copies a parsed origin into a row, getItemWithMetadataId looks a row up,
 * and getMetadataIdsFromList returns the media item ids whose Dropbox path contains a search text.
 * The query methods open the table themselves and close it before returning. Read failures produce
 * false or an empty list instead of an exception.
 */
package com.gallavio.client.source.origin.dropbox;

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

public class DropboxMetadata implements OriginMetadata {

    public static final String DROPBOX_LINK = "dropbox_link";
    public static final String DROPBOX_PATH = "dropbox_path";

    /**
     * The column order must match METADATA_COL_TYPES position by position.
     */
    private static final String[] METADATA_COL_NAMES = { "_id",
                                                         "metadata_item_id",
                                                         DROPBOX_PATH,
                                                         DROPBOX_LINK};
    private static final int[] METADATA_COL_TYPES = { 1,
                                                      1,
                                                      0,
                                                      0};

    private SQLTable table;

    public DropboxMetadata(SourcePlugin plugin) {
        this(plugin.getTag());
    }

    public DropboxMetadata(String tag) {
        // The tag prefixes the table name, so different sources keep their rows in different
        // tables.
        table = (SQLTable) PlatformFactory.createTable(
                        tag + "_dropbox_metadata",
                        METADATA_COL_NAMES,
                        METADATA_COL_TYPES,
                        0, true);
    }

    public SQLTable getTable() {
        return table;
    }
    
    /**
     * Fills the item id, link and path of the tuple from the origin; a null origin leaves the
     * tuple unchanged.
     */
    public void fillTupleWithJSONOrigin(Tuple tuple, MediaJSONObject.JSONOrigin origin, Long parentId) {
        if (origin != null) {
            int idIndex = tuple.getColIndexOrThrow("metadata_item_id");
            tuple.setField(idIndex, parentId);

            int linkIndex = tuple.getColIndexOrThrow(DROPBOX_LINK);
            tuple.setField(linkIndex, origin.getLink());

            int pathIndex = tuple.getColIndexOrThrow(DROPBOX_PATH);
            tuple.setField(pathIndex, origin.getPath());
        }
    }

    public Tuple getItemWithMetadataId(Long id) {
        return MediaMetadataUtils.findItemWithValue("metadata_item_id", id, getTable());
    }

    /**
     * Checks if the table contains any item.
     * 
     * @return true if the table has at least one row, false otherwise
     */
    public boolean doesTableHaveResources() {
        // Without a table there are no resources.
        if(table == null){
            return false;
        }
        
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            qr = table.query(filter);

            return qr.hasMoreElements();
        } catch(IOException e) {
            return false;
        } finally {
            // Close errors are ignored so the query result is still returned. qr is null when
            // opening or querying failed, and catching Exception absorbs the resulting error.
            try {
                table.close();
            } catch (IOException e) {
            }
            try {
                qr.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns ids in query order. The list is empty when there is no table or the table is empty;
     * on a read failure it keeps the ids read before the failure.
     */
    public List<Long> getMetadataIdsFromList(String charSequence) {
        List<Long> list = new ArrayList<Long>();
        if(table == null){
            return list;
        }
        // This check opens and closes the table on its own, before the table is opened again for
        // the search.
        if(doesTableHaveResources()) {
            QueryResult qr = null;
            // Wrapping the text in % makes it a contains match, and the ESCAPE clause makes
            // backslash the escape character in the pattern. Example: "trip" becomes "%trip%".
            charSequence = "%" + charSequence + "%";
            try {
                table.open();
                // Only metadata_item_id is read, and duplicate ids are not removed.
                qr = table.query(new String[] { "metadata_item_id" } , null,
                        "dropbox_path LIKE ? ESCAPE '\\' ", new String[]{charSequence}, null, null,
                        null, null, null, true);
                
                while (qr.hasMoreElements()) {
                    Tuple next = qr.nextElement();
                    list.add(next.getLongField(next.getColIndexOrThrow("metadata_item_id")));
                }
            } catch(IOException e) {
            } finally {
                try {
                    table.close();
                } catch (IOException e) {
                }
                try {
                    qr.close();
                } catch (Exception ex) {
                }
            }
        }
        return list;
    }
}
