/*
 * Wraps the server's "label" SAPI calls and the item metadata requests that go with labels.
 * getLabelsBasicInfo fetches the label through getLabelJSON, splits its item ids into chunks of at
 * most 500, and fetches each chunk's metadata through the private getItemsMetadata. Each result is
 * parsed with MetadataBasicInfoParser into one shared list. getFullMetadataItemsByLabel instead
 * uses a remote items retriever scoped by shared_labelid and turns each item into a metadata tuple
 * filled for its media type. The two handlers are the only state; both are final and set once at
 * construction.
 */
package com.gallavio.sapisync.sapi;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.entity.LabelBasicInfo;
import com.gallavio.client.entity.MetadataBasicInfo;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaRemoteItemsRetriever;
import com.gallavio.client.source.MediaSyncItem;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.TupleFiller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.inject.Inject;

public class LabelSapiManager implements ILabelSapiManager {

    private static final String TAG_LOG = "LabelSapiManager";
    /**
     * Upper bound of ids per metadata request; for example, a label with 1201 items is fetched in
     * three requests of 500, 500 and 201 ids.
     */
    private static final int GET_MEDIA_MAX_ITEMS_PER_REQUEST = 500;

    /**
     * Builds a manager outside dependency injection, taking both handlers' configuration from the
     * Controller singleton.
     */
    public static ILabelSapiManager createNew() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        SapiHandler sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
        SapiSyncHandler sapiSyncHandler = new SapiSyncHandler(Controller.getInstance().getConfiguration());

        return new LabelSapiManager(sapiHandler, sapiSyncHandler);
    }

    private final SapiHandler sapiHandler;
    private final SapiSyncHandler sapiSyncHandler;

    @Inject
    public LabelSapiManager(SapiHandler sapiHandler, SapiSyncHandler sapiSyncHandler) {
        this.sapiHandler = sapiHandler;
        this.sapiSyncHandler = sapiSyncHandler;
    }

    /**
     * Each GUID is sent together with the label id, and the returned items become metadata table
     * rows; an item without a mediatype is logged and skipped, and an empty or missing response
     * yields an empty list rather than null.
     */
    @Override
    public List<Tuple> getFullMetadataItemsByLabel(List<String> guids, String labelId, SourcePlugin sourcePlugin) throws SapiException, JSONException {
        Log.debug(TAG_LOG, () -> "Going to retrieve metadata for " + guids.size() + " items with shared_labelid " + labelId);

        // The shared_labelid parameter scopes the request to the given label, so the server
        // returns items visible through that label.
        Map<String, String> additionalFileds = new HashMap<>();
        additionalFileds.put("shared_labelid", labelId);
        JSONArray ids = new JSONArray();
        for (String guid : guids) {
            ids.put(guid);
        }
        //For item with guid = Id, get also the relevant metadata
        SapiRemoteItemsRetriever sapiRemoteItemsRetriever = createSapiRemoteItemsRetrieverForExternalItems(sourcePlugin);
        sapiRemoteItemsRetriever.setAdditionalParams(additionalFileds);

        SapiRemoteItemsRetriever.RemoteItemsInfo resultItems = sapiRemoteItemsRetriever.getItems(ids);

        // Each level of the response may be missing; any gap, or zero items, falls through to the
        // empty-list return below.
        if (resultItems != null && resultItems.dataSet != null && resultItems.dataSet.items != null && resultItems.dataSet.items.length() != 0) {
            JSONArray items = resultItems.dataSet.items;

            List<Tuple> metadataItemsList = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {

                JSONObject jsonObj = items.getJSONObject(i);

                String mediaType = jsonObj.optString("mediatype");

                if (StringUtil.isNullOrEmpty(mediaType)) {
                    Log.error(TAG_LOG, () -> "MediaType is null for item with GUID " + jsonObj.optString("id") + ": cannot fill the metadata tuple");
                    continue;
                }

                // The row comes from the source plugin's own metadata table and is then filled by
                // a tuple filler picked by the item's media type.
                Tuple metadataTuple = sourcePlugin.getMetadataTable().createNewRow();

                TupleFiller tupleFiller = MediaTypePluginManager.createTupleFiller(mediaType, null, Controller.getInstance().getMediaUtils());
                // The server id is used both as the item key and, on the next line, as its GUID;
                // getString throws JSONException if "id" is absent.
                MediaSyncItem mediaSyncItem = new MediaSyncItem(jsonObj.getString("id"), mediaType, 'N', null, jsonObj, null);
                mediaSyncItem.setGuid(jsonObj.getString("id"));

                tupleFiller.populateTupleWithMetadata(metadataTuple, null, mediaSyncItem);
                metadataItemsList.add(metadataTuple);
            }
            return metadataItemsList;
        }
        Log.debug(TAG_LOG, () -> "Metadata not found for label " + labelId);
        return new ArrayList<>();
    }

    /**
     * create MediaRemoteItemsRetriever for external items, ie retrieve the items added to the label
     * using label saving action
     */
    private SapiRemoteItemsRetriever createSapiRemoteItemsRetrieverForExternalItems(SourcePlugin sourcePlugin) {
        SapiRemoteItemsRetriever sapiRemoteItemsRetriever =
                new MediaRemoteItemsRetriever(
                        sapiSyncHandler,
                        sourcePlugin.getSapiMediaTypes(),
                        new Vector<String>(),
                        new ArrayList<String>(),
                        null,
                        Controller.getInstance().getExternalServices(),
                        Controller.getInstance().getServicesImportMonitor());

        return sapiRemoteItemsRetriever;
    }

    /**
     * Returns null for a null or empty GUID. Otherwise it fetches the label, collects its media
     * types and loads basic metadata for every item in chunks; any exception is logged and
     * rethrown unchanged.
     */
    @Override
    public LabelBasicInfo getLabelsBasicInfo(String labelGuid, boolean isShared) throws Exception {
        if (StringUtil.isNullOrEmpty(labelGuid)) {
            return null;
        }
        try {
            // Extra fields asked for each item; the parser reads the thumbnails and both dates.
            JSONArray fields = new JSONArray();
            fields.put("thumbnails");
            fields.put("creationdate");
            fields.put("modificationdate");

            JSONObject resultJson = getLabelJSON(labelGuid, isShared);

            List<String> typesInLabel = new ArrayList<>();

            JSONArray labelTypes = resultJson.optJSONArray("types");
            if (labelTypes != null) {
                for (int i = 0; i < labelTypes.length(); i++) {
                    typesInLabel.add(labelTypes.getString(i));
                }
            }

            JSONArray items = resultJson.optJSONArray("items");
            // Number of chunk requests: 500 or fewer ids keep one loop, while 1201 ids give
            // ceil(1201 / 500.0) = ceil(2.402) = 3.
            int loops = 1;
            if (items.length() > GET_MEDIA_MAX_ITEMS_PER_REQUEST) {
                loops = (int) Math.ceil((double) items.length() / (double) GET_MEDIA_MAX_ITEMS_PER_REQUEST);
            }

            Vector<MetadataBasicInfo> metadataList = new Vector<>();

            for (int i = 0; i < loops; i++) {
                int fromIndex = i * GET_MEDIA_MAX_ITEMS_PER_REQUEST;
                // The last chunk takes only what is left; with 1201 ids, loop 2 starts at 1000 and
                // picks min(500, 201) = 201 ids.
                int numberOfItemsToPick = Math.min(GET_MEDIA_MAX_ITEMS_PER_REQUEST, items.length() - fromIndex);
                internalGetLabelBasicInfo(fromIndex, numberOfItemsToPick, isShared, items, fields, labelGuid, metadataList);
            }

            return new LabelBasicInfo(labelGuid, metadataList, typesInLabel);
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Error in getLabelsBasicInfo", e);
            }
            throw e;
        }
    }

    /**
     * Loads one chunk of ids and appends the parsed results to the caller's list. The ids arrive
     * as strings and are converted with Long.valueOf, so a non-numeric id throws
     * NumberFormatException. A shared label passes its GUID as shared_labelid; a personal label
     * passes null, which makes getItemsMetadata filter by origin instead.
     */
    private void internalGetLabelBasicInfo(int fromIndex, int numberOfItemsToPick, boolean isShared, JSONArray items,
                                           JSONArray fields, String labelGuid, Vector<MetadataBasicInfo> metadataList) throws Exception {
        Vector<Long> chunkOfItemsIds = new Vector<>();
        for (int i = 0; i < numberOfItemsToPick; i++) {
            chunkOfItemsIds.add(Long.valueOf(items.getString(i + fromIndex)));
        }

        JSONArray metadataItems;
        JSONArray ids = new JSONArray(chunkOfItemsIds);
        if (isShared) {
            metadataItems = getItemsMetadata(ids, fields, labelGuid);
        } else {
            metadataItems = getItemsMetadata(ids, fields, null);
        }

        MetadataBasicInfoParser parser = new MetadataBasicInfoParser();
        for (int i = 0; i < metadataItems.length(); i++) {
            // The parser returns an empty Maybe for a null entry, so such entries add nothing;
            // otherwise the item is appended in the order the server returned it.
            parser.parseMetadataBasicInfo(metadataItems.getJSONObject(i)).subscribe(metadataBasicInfo -> {
                metadataList.add(metadataBasicInfo);
            });
        }
    }

    /**
     * Delegates without a label id, so the request is filtered by the supported origins rather
     * than by label.
     */
    @Override
    public JSONObject getItemMetadata(Long itemId, JSONArray fields) {
        return this.getItemMetadata(itemId, fields, null);
    }

    /**
     * Wraps the single id in an array and returns the first result, or null when nothing came
     * back; any exception is logged and also turns into null.
     */
    @Override
    public JSONObject getItemMetadata(Long itemId, JSONArray fields, String labelId) {
        try {
            JSONArray items = new JSONArray();
            items.put(itemId);

            JSONArray itemsResult = getItemsMetadata(items, fields, labelId);
            return itemsResult.optJSONObject(0);
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, () -> "Error in getItemMetadata", e);
            }
        }
        return null;
    }

    /**
     * Copies the ids into a JSONArray and delegates to the private overload; any exception is
     * logged and the method returns null instead of throwing.
     */
    @Override
    public JSONArray getItemsMetadata(List<Long> itemsIds, JSONArray fields, String labelId) {
        try {
            JSONArray items = new JSONArray();
            for (Long id : itemsIds) {
                items.put(id);
            }
            return this.getItemsMetadata(items, fields, labelId);
        } catch (Exception e) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, () -> "Error in getItemMetadata", e);
            }
        }
        return null;
    }

    /**
     * Joins a label with a registration token, then fetches the joined label as a shared one and
     * returns its JSON. A blank token throws IllegalArgumentException; a response carrying a SAPI
     * error becomes a SapiException, and any other response without "data" becomes a generic
     * Exception.
     */
    @Override
    public JSONObject joinLabel(String registrationToken) throws Exception {
        if (StringUtil.isNullOrEmpty(registrationToken)) {
            throw new IllegalArgumentException("Token cannot be null or empty");
        }

        try {
            Vector<String> params = new Vector<>();
            // The token travels as a query parameter, for example "abc" becomes "token=abc", so
            // the request body stays null.
            String paramValue = String.format("%s=%s", "token", registrationToken);
            params.add(paramValue);

            JSONObject json = null;

            JSONObject result = sapiHandler.query("label", "join", params, null, json, "POST");
            if (result != null && result.has("data")) {
                // getInt throws JSONException if "data" has no labelid; that exception is rethrown
                // to the caller like the others.
                int labelId = result.getJSONObject("data").getInt("labelid");

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, () -> "Label id from join SAPI is: " + String.valueOf(labelId));
                }

                return getLabelJSON(String.valueOf(labelId), true);
            } else if (SapiResultError.hasError(result)) {
                SapiResultError sapiError = SapiResultError.extractFromSapiResponse(result);
                throw sapiError.toSapiException();
            } else {
                throw new Exception("Cannot handle SAPI response");
            }
        } catch (Exception e) {
            // pass the error up
            throw e;
        }
    }

    /**
     * Posts {"data":{"labelid":..., "items":[...]}} and returns the raw response without checking
     * it for errors.
     */
    @Override
    public JSONObject removeItemsFromLabel(String labelGuid, List<String> itemsGuids) throws Exception {
        JSONObject json = new JSONObject();

        JSONObject data = new JSONObject();
        data.put("labelid", labelGuid);

        JSONArray items = new JSONArray();
        for (String itemGuid : itemsGuids) {
            items.put(itemGuid);
        }
        data.put("items", items);

        json.put("data", data);

        return sapiHandler.query("label", "remove-item", null, null, json, "POST");
    }

    /**
     * Saves the label's collaborative flag, sent as the string "true" or "false". A response with
     * "data" counts as success; otherwise a SAPI error is thrown as SapiException, and anything
     * else as a generic Exception.
     */
    @Override
    public void setLabelCollaboration(String labelGuid, boolean collaboration) throws Exception {
        try {
            JSONObject json = new JSONObject();

            JSONObject data = new JSONObject();
            data.put("labelid", labelGuid);
            String collaborationValue = collaboration ? "true" : "false";
            data.put("collaborative", collaborationValue);

            json.put("data", data);

            JSONObject result = sapiHandler.query("label", "save", null, null, json, "POST");
            if (result != null && result.has("data")) {
                Log.trace(TAG_LOG, () -> String.format("OK SAPI save label collaboration: " +
                        "labelGuid %s, collaboration is now %s", labelGuid, String.valueOf(collaboration)));
            } else {
                Log.trace(TAG_LOG, () -> String.format("Error sapi save label collaboration. LabelGuid %s", labelGuid));

                if (SapiResultError.hasError(result)) {
                    SapiResultError sapiError = SapiResultError.extractFromSapiResponse(result);
                    throw sapiError.toSapiException();
                } else {
                    throw new Exception("Cannot handle SAPI response");
                }
            }
        } catch (Exception e) {
            // pass the error up
            throw e;
        }
    }

    /**
     * The two filters are mutually exclusive: a non-null label id adds shared_labelid and sends no
     * origin, while a null label id sends the comma-joined origin list and no extra parameters.
     * Returns null when the handler returns no set.
     */
    private JSONArray getItemsMetadata(JSONArray items, JSONArray fields, String labelId) throws Exception {
        SapiSyncHandler.FullSet fullSet;

        Map<String, String> additionalParameters = null;
        String origin = null;
        if (labelId != null) {
            additionalParameters = new HashMap<>();
            additionalParameters.put("shared_labelid", labelId);
        } else {
            origin = getSupportedSharedLabelOrigin();
        }

        fullSet = sapiSyncHandler.getItems(items, fields, origin, additionalParameters);
        return fullSet != null ? fullSet.items : null;
    }

    /**
     * Requests one label by GUID, adding the SHARED origin when the label is shared. Returns the
     * first entry of data.labels, or null when the response has no data or no labels.
     */
    private JSONObject getLabelJSON(String labelGuid, boolean isLabelShared) throws Exception {
        JSONObject json = new JSONObject();
        JSONArray origin = new JSONArray();

        JSONArray labelIds = new JSONArray();
        labelIds.put(labelGuid);
        if (isLabelShared) {
            origin.put(Labels.Origin.SHARED.toString());
            json.put("data", new JSONObject()
                    .put("labelids", labelIds)
                    .put("origin", origin));
        } else {
            json.put("data", new JSONObject()
                    .put("labelids", labelIds));
        }

        JSONObject result = sapiHandler.query("label", "get", null, null, json, "POST");
        JSONObject resultJson = null;
        if (result != null && result.has("data")) {
            JSONObject data = result.getJSONObject("data");
            if (data.has("labels")) {
                resultJson = data.getJSONArray("labels").getJSONObject(0);
            }
        }
        return resultJson;
    }

    /**
     * Origins accepted for items fetched without a label id, sent as a single string joined with
     * ",".
     */
    private String getSupportedSharedLabelOrigin() {
        List origins = new ArrayList();
        origins.add("omh");
        origins.add("facebook");
        origins.add("dropbox");
        origins.add("gmail");
        origins.add("instagram");
        return StringUtil.join(origins, ",");
    }

}
