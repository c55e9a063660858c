/*
 * Reads the family hub for the sync framework. getAllItems and getRemoteChanges both send the same
 * family get-items GET through a fresh SapiHandler and read the items array under data. The full
 * set keeps whole item objects minus the skipped ids. The changes set keeps only ids, sorted into
 * added or updated by comparing dates with the anchor. Both carry the server response time as
 * their timestamp.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.GenericMediaRemoteItemsRetriever;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reads the items of the family hub. The whole set and its changes come from "family/get-items";
 * single items and pages of items are read like media items, which the members of a family can
 * see.
 */
public class FamilyRemoteItemsRetriever extends GenericMediaRemoteItemsRetriever {

    private static final String TAG_LOG = FamilyRemoteItemsRetriever.class.getSimpleName();

    public FamilyRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler, Vector<String> origins,
            List<String> pendingOrigins) {
        super(sapiSyncHandler, FamilySyncSource.FAMILY_DATA_TAG, FamilySyncSource.FAMILY_DATA_TAG,
                FamilySyncSource.FAMILY_DATA_TAG, createFields(), origins, pendingOrigins);
    }

    /**
     * Handed only to the superclass; the family get-items query below sends no field list.
     */
    private static JSONArray createFields() {
        JSONArray fields = new JSONArray();
        fields.put("name");
        fields.put("url");
        fields.put("creationdate");
        fields.put("modificationdate");
        fields.put("postingdate");
        fields.put("size");
        fields.put("exif");
        fields.put("playbackurl");
        fields.put("etag");
        fields.put("thumbnails");
        fields.put("videometadata");
        fields.put("audiometadata");
        fields.put("transcodingstatus");
        fields.put("origin");
        return fields;
    }

    /**
     * The whole family set in one answer, so there is never a more token. Items whose ids are in
     * itemsIdsToSkip are left out.
     */
    @Override
    public RemoteItemsInfo getAllItems(MoreToken token, ArrayList<String> itemsIdsToSkip) throws SapiException {
        // The more token is not read. Example: items with ids "1" and "2" and itemsIdsToSkip ["2"]
        // give a set holding only item "1"; entries that are not JSON objects are dropped.
        JSONObject response = getFamilyItems();
        SapiSyncHandler.FullSet dataSet = new SapiSyncHandler.FullSet();
        dataSet.timeStamp = getResponseTime(response);
        dataSet.items = new JSONArray();
        JSONArray items = getItemsArray(response);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && (itemsIdsToSkip == null || !itemsIdsToSkip.contains(item.optString("id")))) {
                dataSet.items.put(item);
            }
        }
        RemoteItemsInfo itemsInfo = new RemoteItemsInfo();
        itemsInfo.dataSet = dataSet;
        itemsInfo.timeStamp = dataSet.timeStamp;
        return itemsInfo;
    }

    /**
     * The items posted (added) or changed (updated) since the anchor. The family set has no list
     * of removed items: those go away on the next full refresh.
     */
    @Override
    public RemoteChangesInfo getRemoteChanges(long anchor) throws SapiException {
        JSONObject response = getFamilyItems();
        SapiSyncHandler.ChangesSet changesSet = new SapiSyncHandler.ChangesSet();
        changesSet.timeStamp = getResponseTime(response);
        changesSet.added = new JSONArray();
        changesSet.updated = new JSONArray();
        changesSet.deleted = new JSONArray();
        JSONArray items = getItemsArray(response);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Example with anchor 1000: posting date 1200 puts the id in added; posting date 800
            // and date 1100 put it in updated; both below 1000 leave it out. An item missing
            // postingdate counts as 0, so with anchor 0 every item lands in added.
            if (item.optLong("postingdate", 0) >= anchor) {
                changesSet.added.put(item.optString("id"));
            } else if (item.optLong("date", 0) >= anchor) {
                changesSet.updated.put(item.optString("id"));
            }
        }
        RemoteChangesInfo changesInfo = new RemoteChangesInfo();
        changesInfo.changesSet = changesSet;
        changesInfo.nextAnchor = changesSet.timeStamp;
        return changesInfo;
    }

    private JSONObject getFamilyItems() throws SapiException {
        JSONObject response;
        try {
            // I/O failures become NoConnection and unparsable bodies become Unknown; a parsed
            // response still goes through the common SAPI error check before it is returned.
            response = createSapiHandler().query("family", "get-items", null, null, null, "GET");
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot read the family items", e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            Log.error(TAG_LOG, "The family items are not JSON", e);
            throw new SapiException.Unknown();
        }
        SapiSyncHandler.checkForCommonSapiErrorCodesAndThrowSapiException(response, null, true);
        return response;
    }

    private JSONArray getItemsArray(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        JSONArray items = data != null ? data.optJSONArray("items") : null;
        // A missing data object or items array gives an empty array, so callers loop zero times
        // and return empty sets.
        return items != null ? items : new JSONArray();
    }

    private long getResponseTime(JSONObject response) {
        try {
            // Example: "1700" gives 1700, while a missing or non-numeric responsetime gives -1.
            return Long.parseLong(response.optString("responsetime", "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Builds a new handler from the global controller's configuration and credentials on each
     * call; being protected, it can be overridden.
     */
    protected SapiHandler createSapiHandler() {
        return new SapiHandler(Controller.getInstance().getConfiguration(),
                Controller.getInstance().getConfiguration().getCredentialsProvider());
    }
}
