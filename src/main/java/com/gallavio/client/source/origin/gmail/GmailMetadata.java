/*
 * Keeps the Gmail origin details of media items (sender, subject, email date) in an SQL table
 * keyed by metadata_item_id, and finds item ids whose sender or subject contains a search term.
 * The constructor builds the table through PlatformFactory. fillTupleWithJSONOrigin copies an
 * origin into a tuple the caller supplies, and the two lookups read the table back, with
 * getMetadataIdsFromList opening and closing it itself.
 */
package com.gallavio.client.source.origin.gmail;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GmailMetadata implements OriginMetadata {
        
    private final String TAG_LOG = GmailMetadata.class.getSimpleName();
    
    public static final String GMAIL_EMAIL_SENDER = "gmail_email_sender";
    public static final String GMAIL_EMAIL_SUBJECT = "gmail_email_subject";
    public static final String GMAIL_EMAIL_DATE = "gmail_email_date";
        
    /**
     * Parallel to METADATA_COL_TYPES, index by index; the two arrays must change together.
     */
    private static final String[] METADATA_COL_NAMES =
            new String[] { 
            "_id", "metadata_item_id", 
            GMAIL_EMAIL_SENDER, GMAIL_EMAIL_SUBJECT, 
            GMAIL_EMAIL_DATE};
    
    private static final int[] METADATA_COL_TYPES =
            new int[] { 
            1, 1,
            0, 0,
            1 };
    
    private SQLTable table;
    
    public GmailMetadata(SourcePlugin sourcePlugin) {
        this(sourcePlugin.getTag());
    }
    
    public GmailMetadata(String prefix) {
        // There is no special case for the prefix: the tag "pictures" gives
        // "pictures_gmail_metadata".
        table = (SQLTable)PlatformFactory.createTable( 
                prefix + "_gmail_metadata",
                METADATA_COL_NAMES, METADATA_COL_TYPES, 0, true);
    }
    
    @Override
    public SQLTable getTable() {
        return table;
    }
    
    @Override
    public void fillTupleWithJSONOrigin(Tuple t,
                                        MediaJSONObject.JSONOrigin origin,
                                        Long metadataId) {
        // A null origin leaves the tuple unchanged.
        if(origin != null && origin != null) {
            t.setField(t.getColIndexOrThrow("metadata_item_id"),     metadataId);
            t.setField(t.getColIndexOrThrow(GMAIL_EMAIL_SENDER), origin.getEmailSender());
            t.setField(t.getColIndexOrThrow(GMAIL_EMAIL_SUBJECT), origin.getEmailSubject());
            // The email date column is filled from the origin's posting date.
            t.setField(t.getColIndexOrThrow(GMAIL_EMAIL_DATE), origin.getPostingDate());
        }
    }
    
    @Override
    public Tuple getItemWithMetadataId(Long metadataId) {
        return MediaMetadataUtils.findItemWithValue("metadata_item_id", metadataId, getTable());
    }
    
    public List<Long> getMetadataIdsFromList(String searchTerm) {
        List<Long> metadataIds = new ArrayList<Long>();
        if (table == null) {
            return metadataIds;
        }
        // The term "invoice" becomes "%invoice%", which matches any sender or subject containing
        // it; backslash is declared as the LIKE escape character.
        String filter = "%" + searchTerm + "%";
        
        QueryResult results = null;

        try {
            table.open();
            // Looking for any type of string matching in the subject and the sender
            results = table.query(
                    new String[] { 
                        "metadata_item_id" 
                    }, null, GMAIL_EMAIL_SENDER + " LIKE ? ESCAPE '\\' "
                            + "OR " + GMAIL_EMAIL_SUBJECT + " LIKE ? ESCAPE '\\' "
                    , new String[] { filter, filter }, null,
                    null, null, null, null, true);
            while (results.hasMoreElements()) {
                Tuple t = results.nextElement();
                Long id = t.getLongField(t.getColIndexOrThrow("metadata_item_id"));
                metadataIds.add(id);
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Failed to compute metadata ids", e);
        } finally {
            // The results are closed before the table. The null check covers a failure before the
            // query returned.
            try {
                if (results != null) {
                    results.close();
                }
            } catch (Exception e) {

            }
            try {
                table.close();
            } catch (Exception e) {

            }
        }
        return metadataIds;
    }

}
