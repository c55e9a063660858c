package com.gallavio.sapisync.source;

import com.gallavio.client.source.ThumbnailsNameProvider;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A sync source whose items come from SAPI: it tells the sync manager how to read its items from
 * the server, builds sync items from their JSON and maps server guids to local keys.
 */
public interface SapiSyncSource extends ThumbnailsNameProvider {

    SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler);

    /**
     * The origins (omh, facebook...) of the items this source holds.
     */
    Vector<String> getSupportedOrigins();

    SapiSyncItem createSyncItem(String key, String type, char state, String parent,
                                JSONObject json, String serverUrl) throws JSONException;

    /**
     * The local key of the item with the given guid, null when there is none.
     */
    String getItemLuid(String guid);

    ArrayList<String> getAllItemsGuids();
}
