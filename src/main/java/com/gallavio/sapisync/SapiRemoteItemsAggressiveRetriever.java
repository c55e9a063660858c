/*
 * Fetches remote items for one remote URI and data tag through SapiSyncHandler and copies the
 * results into the retriever's info holders. getAllItems pages by offset: each call requests
 * getItemsLimit items starting at the token's offset. It returns a new token only when a full page
 * came back, so callers loop until moreToken is null. getRemoteChanges returns the changes since a
 * timestamp and sets the changes set's timestamp as the next anchor. Key lookups ignore optional
 * fields and never return a token.
 */
package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONArray;

import java.util.ArrayList;
import java.util.Map;

/**
 * Retrieves remote items using SAPI GetItems with offset and limit.
 */
public class SapiRemoteItemsAggressiveRetriever implements SapiRemoteItemsRetriever {

    private static final int GET_ITEMS_LIMIT_DEFAULT = 100;
    /**
     * Page size for getAllItems, which setGetItemsLimit changes for later calls.
     */
    private int getItemsLimit = GET_ITEMS_LIMIT_DEFAULT;

    private SapiSyncHandler sapiSyncHandler;
    private String remoteUri;
    private String dataTag;

    public SapiRemoteItemsAggressiveRetriever(SapiSyncHandler sapiSyncHandler, String remoteUri, String dataTag) {
        this.sapiSyncHandler = sapiSyncHandler;
        this.remoteUri = remoteUri;
        this.dataTag = dataTag;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getDataTag() {
        return dataTag;
    }

    public RemoteItemInfo getItem(String itemKey) throws SapiException {
        return getItem(itemKey, null);
    }

    public RemoteItemInfo getItem(String itemKey, JSONArray optionalFields) throws SapiException {
        RemoteItemInfo ret = new RemoteItemInfo();
        ret.singleItem = sapiSyncHandler.getItem(remoteUri, dataTag, itemKey);
        // The handler's result must be non-null, because its timestamp is read directly.
        ret.timeStamp = ret.singleItem.timeStamp;
        return ret;
    }

    public RemoteItemInfo getItem(String itemId, JSONArray fields, String type) throws SapiException {
        // The three-argument form is not supported here and always throws RuntimeException.
        throw new RuntimeException("This implementation of SapiRemoteItemsRetriever does not support getItem");
    }

    public RemoteItemsInfo getItems(JSONArray itemKeys) throws SapiException {
        return getItems(itemKeys, null);
    }

    public RemoteItemsInfo getItems(JSONArray itemKeys, JSONArray optionalFields) throws SapiException {
        RemoteItemsInfo ret = new RemoteItemsInfo();
        // No limit or offset is passed for key lookups; on a null result dataSet stays null and
        // timeStamp stays -1.
        SapiSyncHandler.FullSet fullSetRet = sapiSyncHandler.getItems(remoteUri, dataTag, itemKeys, null, null);
        ret.moreToken = null;
        if (fullSetRet != null) {
            ret.dataSet = fullSetRet;
            ret.timeStamp = fullSetRet.timeStamp;
        }
        return ret;

    }

    public RemoteItemsInfo getAllItems(MoreToken token, ArrayList<String> optionaFields) throws SapiException {
        int offset = 0;
        if (token != null){
            // The token must be an AggressiveMoreToken from this class, and any other MoreToken
            // throws ClassCastException.
            offset = ((AggressiveMoreToken)token).offset;
        }
        SapiSyncHandler.FullSet fullSetRet = sapiSyncHandler.getItems(remoteUri, dataTag, null, String.valueOf(getItemsLimit), String.valueOf(offset));

        RemoteItemsInfo ret = new RemoteItemsInfo();
        if (fullSetRet != null) {
            ret.dataSet = fullSetRet;
            ret.timeStamp = fullSetRet.timeStamp;
        }

        int number = 0;
        if (fullSetRet != null && fullSetRet.items != null){
            number = fullSetRet.items.length();
        }

        // With limit 100, a first call at offset 0 returning 100 items yields a token with offset
        // 100, and a next call returning 37 yields no token. A last page of exactly 100 costs one
        // extra call that returns 0 items, and a null result counts as 0.
        if (number == getItemsLimit) {
            ret.moreToken = new AggressiveMoreToken(offset + number);
        }

        return ret;
    }

    public RemoteChangesInfo getRemoteChanges(long lastTimestamp) throws SapiException {
        RemoteChangesInfo ret = new RemoteChangesInfo();
        SapiSyncHandler.ChangesSet fullChangeRet =
            sapiSyncHandler.getIncrementalChanges(lastTimestamp, remoteUri, null);
        if (fullChangeRet != null) {
            ret.changesSet = fullChangeRet;
            ret.nextAnchor = fullChangeRet.timeStamp;
        }
        else {
            // A null change set makes this method return null rather than an empty info object.
            ret = null;
        }
        return ret;
    }

    public void setGetItemsLimit(int limit) {
        this.getItemsLimit = limit;
    }
    
    /**
     * This retriever ignores extra parameters.
     */
    public void setAdditionalParams(Map<String, String> additionalParam) {
    }

    
    /**
     * Token that carries the offset where the next page begins, equal to the previous offset plus
     * the items just received.
     */
    private class AggressiveMoreToken implements MoreToken {
        public int offset = 0;
        private AggressiveMoreToken(int offset){
            this.offset = offset;
        }
    }
}
