/*
 * Copies a server label JSON object into a storage row: fillLabelTuple writes each label column of
 * the given tuple in place and returns that same tuple.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.util.Vector;

public class LabelUtils {

    private static final String TAG_LOG = "LabelUtils";

    public static Tuple fillLabelTuple(Tuple row, JSONObject jsonLabel) {
        row.setField(row.getColIndexOrThrow("name"), jsonLabel.optString("name"));
        row.setField(row.getColIndexOrThrow("guid"), jsonLabel.optString("labelid"));
        // A missing setid becomes -1, while a missing coverid or date falls back to optLong's
        // default of 0.
        row.setField(row.getColIndexOrThrow("set_id"), jsonLabel.optLong("setid", -1L));
        row.setField(row.getColIndexOrThrow("cover_id"), jsonLabel.optLong("coverid"));
        row.setField(row.getColIndexOrThrow("last_updated"), jsonLabel.optLong("date"));
        String labelOrigin = jsonLabel.optString("origin", Labels.Origin.DEFAULT.toString());
        row.setField(row.getColIndexOrThrow("origin"), labelOrigin);

        // The local state flags are reset to 0 whatever the row held before.
        row.setField(row.getColIndexOrThrow("dirty"), 0L);
        row.setField(row.getColIndexOrThrow("synchronized"), 0L);
        row.setField(row.getColIndexOrThrow("deleted"), 0L);
        // Suggested is 1 only when origin equals TAGGED and the JSON flag is true; a label with
        // another origin and suggested true still stores 0.
        long isSuggested = labelOrigin.equals(Labels.Origin.TAGGED.toString()) && jsonLabel.optBoolean("suggested", false)  ? 1L : 0L;
        row.setField(row.getColIndexOrThrow("suggested"), isSuggested);

        // The item count sums both arrays, e.g. 3 items and 2 shareditems give 5; a missing array
        // adds 0.
        int itemCount = 0;
        JSONArray jsonArray = jsonLabel.optJSONArray("items");
        if(null != jsonArray) {
            itemCount = jsonArray.length();
        }

        JSONArray sharedJsonArray = jsonLabel.optJSONArray("shareditems");
        if(null != sharedJsonArray) {
            itemCount += sharedJsonArray.length();
        }
        Log.debug(TAG_LOG, "total item count: "+itemCount);
        row.setField(row.getColIndexOrThrow("item_count"), itemCount);

        // set the type for the label based on the types
        JSONArray typesJsonArray = jsonLabel.optJSONArray("types");
        // The type column is written only for a non-empty types array; otherwise it keeps the
        // value the passed row already had.
        if(null != typesJsonArray) {
            if(typesJsonArray.length() > 0 ) {
                Vector<String> mediaTypes = new Vector<String>();
                for(int j=0; j<typesJsonArray.length(); ++j) {
                    mediaTypes.add(typesJsonArray.optString(j));
                }
                row.setField(row.getColIndexOrThrow("type"), Labels.getLabelTypeFromMediaTypes(mediaTypes));
            }
        }

        row.setField(row.getColIndexOrThrow("collaborative"), jsonLabel.optBoolean("collaborative",false) ? 1L : 0L);
        return row;
    }
}
