/*
 * Declares the SAPI calls on labels: reading a label's basic info and the metadata of its items,
 * joining a label by registration token, removing items from it, and turning its collaboration on
 * or off.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.entity.LabelBasicInfo;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.storage.Tuple;

import java.util.List;

/**
 * The label calls: label info, item metadata of a label, join, collaboration, item removal.
 */
public interface ILabelSapiManager {

    List<Tuple> getFullMetadataItemsByLabel(List<String> guids, String labelId, SourcePlugin sourcePlugin)
            throws SapiException, JSONException;

    LabelBasicInfo getLabelsBasicInfo(String labelGuid, boolean isShared) throws Exception;

    /**
     * The metadata getters declare no checked exception, unlike the other calls.
     */
    JSONObject getItemMetadata(Long itemId, JSONArray fields);

    JSONObject getItemMetadata(Long itemId, JSONArray fields, String labelId);

    JSONArray getItemsMetadata(List<Long> itemsIds, JSONArray fields, String labelId);

    JSONObject joinLabel(String registrationToken) throws Exception;

    JSONObject removeItemsFromLabel(String labelGuid, List<String> itemsGuids) throws Exception;

    void setLabelCollaboration(String labelGuid, boolean collaboration) throws Exception;
}
