/*
 * Fetches media items and change sets from a remote service through a SapiSyncHandler, scoped by
 * the origins, types and fields given at construction. getAllItems pages through a timeline id
 * list. The first call fetches every id, and each call takes up to getItemsLimit ids and fetches
 * their details. It returns a token holding the ids still left, which the next call uses.
 * getRemoteChanges asks for changes since an anchor, asking pending origins from zero one at a
 * time and the rest together, then merges all results into one RemoteChangesInfo. Parameters set
 * through setAdditionalParams go only with multi-item requests.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GenericMediaRemoteItemsRetriever implements SapiRemoteItemsRetriever {

    private static final String TAG_LOG = GenericMediaRemoteItemsRetriever.class.getSimpleName();

    private SapiSyncHandler sapiSyncHandler;
    private String timelineSource;
    private String timelineSortOrder;
    private Vector<String> timelineTypes;
    private Vector<String> getChangesTypes;
    private JSONArray fields;
    private List<String> origins;
    /**
     * Origins whose changes getRemoteChanges requests from anchor 0 instead of the stored anchor;
     * the caller's list is kept by reference.
     */
    private List<String> pendingOrigins;
    private boolean includeExternalServiceChanges;

    private static final int GET_ITEMS_LIMIT_DEFAULT = 100;
    /**
     * Maximum number of ids sent per getAllItems page; skipped ids do not count toward it.
     */
    private int getItemsLimit = GET_ITEMS_LIMIT_DEFAULT;
    private Map<String, String> additionalParams;

    /**
     * Each non-null type becomes a one-element Vector and a null type leaves it empty;
     * timelineSortOrder stays null with this constructor.
     */
    public GenericMediaRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler,
                                            String timelineSource, String timelineType,
                                            String getChangesType, JSONArray fields,
                                            Vector<String> origins, List<String> pendingOrigins) {
        this.sapiSyncHandler = sapiSyncHandler;
        this.timelineSource = timelineSource;
        this.timelineTypes = new Vector<String>();
        if(timelineType != null) {
            this.timelineTypes.add(timelineType);
        }
        this.getChangesTypes = new Vector<String>();
        if(getChangesType != null) {
            this.getChangesTypes.add(getChangesType);
        }
        this.fields = fields;
        this.origins = origins;
        this.pendingOrigins = pendingOrigins;

        // External service changes are excluded until setIncludeExternalServiceChanges(true) is
        // called.
        this.includeExternalServiceChanges = false;
    }

    public GenericMediaRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler, String timelineSource, String timelineSortOrder,
                                            Vector<String> timelineTypes, Vector<String> getChangesTypes,
                                            JSONArray fields, Vector<String> origins,
                                            List<String> pendingOrigins) {
        this.sapiSyncHandler = sapiSyncHandler;
        this.timelineSource = timelineSource;
        this.timelineSortOrder = timelineSortOrder;
        // The given vectors are stored by reference, so later caller changes to them affect every
        // request.
        this.timelineTypes = timelineTypes;
        this.getChangesTypes = getChangesTypes;
        this.fields = fields;
        this.origins = origins;
        this.pendingOrigins = pendingOrigins;

        this.includeExternalServiceChanges = false;
    }

    public String getTimelineSource() {
        return timelineSource;
    }
    
    public Vector<String> getTimelineTypes() {
        return timelineTypes;
    }

    public Vector<String> getGetChangesTypes() {
        return getChangesTypes;
    }

    public List<String> getPendingOrigins() {
        return pendingOrigins;
    }
    
    public void setIncludeExternalServiceChanges(boolean includeExternalServiceChanges) {
        this.includeExternalServiceChanges = includeExternalServiceChanges;
    }

    @Override
    public void setAdditionalParams(Map<String, String> additionalParams) {
        this.additionalParams = additionalParams;
    }

    @Override
    public RemoteItemInfo getItem(String remoteId) throws SapiException {
        return getItem(remoteId, fields);
    }

    @Override
    public RemoteItemInfo getItem(String remoteId, JSONArray fields) throws SapiException {
        return getItem(remoteId, fields, null);
    }

    @Override
    public RemoteItemInfo getItem(String remoteId, JSONArray fields, String sharedLabelId) throws SapiException {
        // The parse only validates: e.g. "123" passes, while "abc" throws SapiException.Unknown
        // carrying the NumberFormatException as suppressed.
        RemoteItemInfo itemInfo = new RemoteItemInfo();
        try {
            Long.parseLong(remoteId);
        } catch(NumberFormatException e) {
            Log.debug(TAG_LOG, () -> e.getMessage());
            SapiException.Unknown unknown = new SapiException.Unknown();
            unknown.addSuppressed(e);
            throw unknown;
        }
        String originsIfSharedLabelDidNotFail = null;
        // This local map shadows the field, so parameters from setAdditionalParams are never sent
        // for single items.
        Map<String, String> additionalParams = null;
        // With a shared label id, the origins filter is dropped and shared_labelid is the only
        // extra parameter; without one, origins go comma-joined and no extra parameters are sent.
        if(sharedLabelId != null) {
            additionalParams = new HashMap<>();
            additionalParams.put("shared_labelid", sharedLabelId);
        } else {
            originsIfSharedLabelDidNotFail = StringUtil.toCommaSeparatedList(origins);
        }
        itemInfo.singleItem = sapiSyncHandler.getItem(remoteId, fields, originsIfSharedLabelDidNotFail, additionalParams);
        itemInfo.timeStamp = itemInfo.singleItem.timeStamp;

        return itemInfo;
    }

    @Override
    public RemoteItemsInfo getItems(JSONArray remoteIds) throws SapiException {
        return getItems(remoteIds, fields);
    }

    @Override
    public RemoteItemsInfo getItems(JSONArray remoteIds, JSONArray fields) throws SapiException {
        // dataSet is null when remoteIds is null or empty, leaving dataSet and timeStamp unset;
        // moreToken is always null because every requested id is fetched in one go.
        SapiSyncHandler.FullSet dataSet = getRemoteItems(remoteIds, fields);
        RemoteItemsInfo itemsInfo = new RemoteItemsInfo();
        itemsInfo.moreToken = null;
        if(dataSet != null) {
            itemsInfo.dataSet = dataSet;
            itemsInfo.timeStamp = dataSet.timeStamp;
        }

        return itemsInfo;
    }

    @Override
    public RemoteItemsInfo getAllItems(MoreToken token, ArrayList<String> itemsIdsToSkip) throws SapiException {
        // Only tokens this class returned can be passed back. A null token, or one whose id list
        // is empty, starts over with a fresh timeline fetch.
        SafeMoreToken safeToken = (SafeMoreToken) token;
        SapiSyncHandler.ItemsIdsSet currentItemsIdsSet;
        if (safeToken!= null && !safeToken.currentItemsIdsSet.ids.isEmpty()) {
            currentItemsIdsSet = safeToken.currentItemsIdsSet;
        } else {
            currentItemsIdsSet = getRemoteItemsIds();
        }

        JSONArray itemsIds = new JSONArray();
        // Ids are removed from the front of the set's list, which is the token's list, so it is
        // consumed in place. With limit 100, 250 ids and 2 skipped ids among the first 102, the
        // loop removes 102 ids, sends 100 and leaves 148 for the next token.
        while (itemsIds.length() < getItemsLimit && !currentItemsIdsSet.ids.isEmpty()) {
            String itemId = currentItemsIdsSet.ids.remove(0);
            if (itemsIdsToSkip!=null && itemsIdsToSkip.contains(itemId)) {
                Log.trace(TAG_LOG, () -> "skipping item id: " + itemId);
            } else {
                itemsIds.put(itemId);
            }
        }
        // If every taken id was skipped, itemsIds is empty and dataSet is null, yet a token can
        // still follow.
        SapiSyncHandler.FullSet dataSet = getRemoteItems(itemsIds, fields);
        RemoteItemsInfo itemsInfo = new RemoteItemsInfo();
        itemsInfo.dataSet = dataSet;
        // The timestamp comes from the timeline id snapshot, not from the item fetch.
        itemsInfo.timeStamp = currentItemsIdsSet.timeStamp;
        // A token is returned only while ids remain; a null token marks the last page.
        if(!currentItemsIdsSet.ids.isEmpty()) {
            itemsInfo.moreToken = new SafeMoreToken(currentItemsIdsSet);
        }

        return itemsInfo;
    }

    @Override
    public RemoteChangesInfo getRemoteChanges(long anchor) throws SapiException {
        RemoteChangesInfo changesInfo = new RemoteChangesInfo();
        // The split applies only to a positive anchor with pending origins; an anchor of 0 already
        // fetches everything in one call.
        if (anchor>0 && pendingOrigins !=null && pendingOrigins.size()>0) {
            // Pending origins are asked from scratch one by one, the other origins together
            Vector<String> subsequentsOrigins = new Vector<String>();
            for(String origin: origins) {
                // "omh" is never asked separately. With origins [a, b, omh] and pending [b, omh],
                // b is fetched from 0 while a and omh are fetched together at the anchor.
                if (pendingOrigins.contains(origin) && !"omh".equals(origin)) {
                    SapiSyncHandler.ChangesSet singleTypeChangesSet = sapiSyncHandler.getIncrementalChanges(0, getChangesTypes, origin, includeExternalServiceChanges);
                    putChangesSet(changesInfo, singleTypeChangesSet);
                } else {
                    subsequentsOrigins.add(origin);
                }
            }
            // Skipped when every origin was pending, so no call goes out with an empty origin
            // list.
            if(!subsequentsOrigins.isEmpty()) {
                SapiSyncHandler.ChangesSet dataSet = sapiSyncHandler.getIncrementalChanges(anchor, getChangesTypes, StringUtil.toCommaSeparatedList(subsequentsOrigins), includeExternalServiceChanges);
                putChangesSet(changesInfo, dataSet);
            }
        } else {
            SapiSyncHandler.ChangesSet dataSet = sapiSyncHandler.getIncrementalChanges(anchor, getChangesTypes, StringUtil.toCommaSeparatedList(origins), includeExternalServiceChanges);
            if (dataSet!=null) {
                // data has been produced
                putChangesSet(changesInfo, dataSet);
            }

        }
        return changesInfo;
    }

    private SapiSyncHandler.ItemsIdsSet getRemoteItemsIds() throws SapiException {
        // Ids are always grouped "yearly", and the sort order is null when the single-type
        // constructor was used.
        return sapiSyncHandler.getTimelineItemsIds(timelineSource, "yearly", timelineSortOrder, timelineTypes, origins);
    }

    private SapiSyncHandler.FullSet getRemoteItems(JSONArray remoteIds, JSONArray fields) throws SapiException {
        // An empty or null id list returns null without a server call.
        if (remoteIds != null && remoteIds.length() != 0) {
            return sapiSyncHandler.getItems(remoteIds, fields, StringUtil.toCommaSeparatedList(origins), additionalParams);
        }

        return null;
    }

    /**
     * The first non-null set becomes the base and sets nextAnchor; later sets are appended to it,
     * so nextAnchor keeps the first set's timestamp.
     */
    private void putChangesSet(RemoteChangesInfo changesInfo, SapiSyncHandler.ChangesSet changesSet) {
        if (changesSet!=null) {
            if (changesInfo.changesSet == null) {
                changesInfo.changesSet = changesSet;
                changesInfo.nextAnchor = changesSet.timeStamp;
            } else {
                join(changesSet, changesInfo.changesSet);
            }
        }
    }

    /**
     * Appends the added, updated and deleted arrays of left after those already in right and
     * stores the merged arrays on right; left's other fields are dropped.
     */
    private void join(SapiSyncHandler.ChangesSet left, SapiSyncHandler.ChangesSet right) {
        right.added = join(right.added, left.added);
        right.updated = join(right.updated, left.updated);
        right.deleted = join(right.deleted, left.deleted);
    }

    /**
     * Builds a new array with right's elements first, then left's, treating null as empty: [1,2]
     * and [3] give [1,2,3]. On JSONException it logs the error and returns what was merged so far.
     */
    private JSONArray join(JSONArray right, JSONArray left) {
        JSONArray merge = new JSONArray();
        try {
            if (right != null) {
                for (int i = 0; i < right.length(); i++) {
                    merge.put(right.get(i));
                }
            }
            if (left != null) {
                for (int i = 0; i < left.length(); i++) {
                    merge.put(left.get(i));
                }
            }
        } catch (JSONException e) {
            Log.error(TAG_LOG, () -> "Failed to join JSONArray items", e);
        }
        return merge;
    }

    public void setGetItemsLimit(int getItemsLimit) {
        this.getItemsLimit = getItemsLimit;
    }

    /**
     * Holds the live ItemsIdsSet, which later getAllItems calls shrink, so replaying an old token
     * does not return the same page again.
     */
    private class SafeMoreToken implements MoreToken {
        public SapiSyncHandler.ItemsIdsSet currentItemsIdsSet = null;
        private SafeMoreToken(SapiSyncHandler.ItemsIdsSet currentItemsIdsSet) {
            this.currentItemsIdsSet = currentItemsIdsSet;
        }
    }
}
