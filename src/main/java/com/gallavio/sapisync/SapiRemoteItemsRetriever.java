package com.gallavio.sapisync;

import com.gallavio.org.json.me.JSONArray;

import java.util.ArrayList;
import java.util.Map;

/**
 * This interface is used to retrieve remote data, in case of additions or updates.
 * Specific implementations take care of implementing this logic, depending on the
 * capabilities of the system used.
 */
public interface SapiRemoteItemsRetriever {

    /**
     * In the result holders below, null and -1 are the values left when no data was filled in.
     */
    public class RemoteItemInfo{
        public SapiSyncHandler.SingleItem singleItem = null;
        public long timeStamp = -1;
    }

    public class RemoteItemsInfo{
        public SapiSyncHandler.FullSet dataSet = null;
        public long timeStamp = -1;
        /**
         * A null moreToken means no further page. Otherwise pass it back to getAllItems to fetch
         * the next page.
         */
        public MoreToken moreToken = null;
    }

    public class RemoteChangesInfo{
        public SapiSyncHandler.ChangesSet changesSet = null;
        public long nextAnchor = -1;
    }

    /**
     * Opaque paging cursor. Only the implementation that issued a token can read it back.
     */
    public interface MoreToken{
    }

    public RemoteItemsInfo getAllItems(MoreToken token, ArrayList<String> optionaFields) throws SapiException;
    public RemoteItemInfo getItem(String itemKey) throws SapiException;
    public RemoteItemInfo getItem(String itemKey, JSONArray optionalFields) throws SapiException;
    public RemoteItemInfo getItem(String itemKey, JSONArray optionalFields, String remoteUri) throws SapiException;
    public RemoteItemsInfo getItems(JSONArray itemKeys) throws SapiException;
    public RemoteItemsInfo getItems(JSONArray itemKeys, JSONArray optionalFields) throws SapiException;
    public RemoteChangesInfo getRemoteChanges(long lastTimestamp) throws SapiException;
    public void setAdditionalParams(Map<String, String> additionalParam);

}
