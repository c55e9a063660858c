/*
 * Wraps a SapiHandler in typed calls for the sync layer. Each public query builds a Vector of
 * "key=value" parameters and sends them, with an optional JSON body, through call, which turns
 * transport exceptions into SapiException codes. The static error check then turns an "error"
 * object in the answer into a SapiException. Answers are unpacked into small holders (ItemsIdsSet,
 * FullSet, SingleItem, ChangesSet), whose timeStamp is the server's "responsetime", or -1 when it
 * is missing or not a number. The getItem variants reuse the list calls and keep only the first
 * item returned. The only state is the SapiHandler, fixed at construction.
 */
package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The SAPI calls of the sync layer: login, item listings, item metadata and changes since an
 * anchor. Every failure reaches the caller as a SapiException.
 */
public class SapiSyncHandler {

    private static final String TAG_LOG = SapiSyncHandler.class.getSimpleName();

    /**
     * Ids of the timeline items and the server time of the listing.
     */
    public static class ItemsIdsSet {
        /**
         * Ids keep the order of the server's array; the list is empty, not null, when the answer
         * has no ids.
         */
        public List<String> ids = new ArrayList<String>();
        /**
         * Stays -1 when the answer lacks a numeric "responsetime".
         */
        public long timeStamp = -1;
    }

    /**
     * Item metadata objects and the server time of the answer.
     */
    public static class FullSet {
        /**
         * Null when the answer has no data object or no array under the key that was read.
         */
        public JSONArray items = null;
        /**
         * Read with optString and a null default, so it is null when data.serverurl is absent.
         */
        public String serverUrl = null;
        public long timeStamp = -1;
    }

    /**
     * One item taken out of a FullSet by toSingleItem; item stays null when the server returned no
     * items.
     */
    public static class SingleItem {
        public JSONObject item = null;
        public String serverUrl = null;
        public long timeStamp = -1;
    }

    /**
     * Ids of the items added, updated and deleted since the anchor; timeStamp is the next anchor.
     * externalServices names the services whose items changed.
     */
    public static class ChangesSet {
        /**
         * getIncrementalChanges always sets these three to fresh arrays, so after a call they are
         * empty rather than null; externalServices stays null unless the answer carries
         * data.externalservices.
         */
        public JSONArray added = null;
        public JSONArray updated = null;
        public JSONArray deleted = null;
        public JSONArray externalServices = null;
        public long timeStamp = -1;
    }

    /**
     * Every request of this class goes through this handler, set once per instance.
     */
    private final SapiHandler sapiHandler;

    /**
     * Takes both the server settings and the credentials provider from the configuration.
     */
    public SapiSyncHandler(Configuration configuration) {
        this.sapiHandler = new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    /**
     * Works on the server of syncUrl with the given credentials, e.g. to verify credentials
     * before they are saved.
     */
    public SapiSyncHandler(String syncUrl, CredentialsProvider credentialsProvider, Configuration configuration) {
        this.sapiHandler = new SapiHandler(syncUrl, credentialsProvider);
    }

    /**
     * Uses the given handler as is, so subclasses can supply their own.
     */
    protected SapiSyncHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    /**
     * POST login?action=login. The answer carries the session cookie and data.validationkey, kept
     * by the SAPI connection. 401, 402 and 403 give the codes HTTP-401, HTTP-402 and HTTP-403.
     */
    public void login() throws SapiException {
        Log.info(TAG_LOG, "Logging in");
        JSONObject response = call("login", "login", null, null, "POST");
        // nullIsError is false only here, so a login whose answer has no body counts as a success,
        // while the other calls treat it as Unknown.
        checkForCommonSapiErrorCodesAndThrowSapiException(response, null, false);
    }

    /**
     * True when the server holds at least one media item of the given origins.
     */
    public boolean getRemoteMediaItemsExistence(Vector<String> origins) throws SapiException {
        Vector<String> params = new Vector<String>();
        // Null or empty origins send no origin filter at all.
        if (origins != null && !origins.isEmpty()) {
            params.add("origin=" + StringUtil.toCommaSeparatedList(origins));
        }
        JSONObject response = call("media", "count", params, null, "GET");
        checkForCommonSapiErrorCodesAndThrowSapiException(response, null, true);
        JSONObject data = response.optJSONObject("data");
        // A missing data object or count reads as 0, so the result is false rather than an
        // exception.
        return data != null && data.optInt("count", 0) > 0;
    }

    /**
     * Ids of every item of the given types and origins, grouped by period and sorted as asked.
     */
    public ItemsIdsSet getTimelineItemsIds(String source, String groupBy, String sortOrder,
                                           Vector<String> types, List<String> origins) throws SapiException {
        Vector<String> params = new Vector<String>();
        // Each filter is sent only when given; an empty types vector is treated like null.
        if (types != null && !types.isEmpty()) {
            params.add("type=" + StringUtil.toCommaSeparatedList(types));
        }
        if (origins != null && !origins.isEmpty()) {
            params.add("origin=" + StringUtil.toCommaSeparatedList(origins));
        }
        if (groupBy != null) {
            params.add("groupby=" + groupBy);
        }
        if (sortOrder != null) {
            params.add("sortby=" + sortOrder);
        }
        // source is the resource path of the call, with action get-ids.
        JSONObject response = call(source, "get-ids", params, null, "GET");
        checkForCommonSapiErrorCodesAndThrowSapiException(response, null, true);

        ItemsIdsSet ret = new ItemsIdsSet();
        // The time is read before data, so it is set even when the answer has no ids.
        ret.timeStamp = getResponseTime(response);
        JSONObject data = response.optJSONObject("data");
        JSONArray ids = data != null ? data.optJSONArray("ids") : null;
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                // optString gives a number id in its text form, so ids are always strings here.
                ret.ids.add(ids.optString(i));
            }
        }
        return ret;
    }

    /**
     * Metadata of the items with the given ids. Additional params (e.g. shared_labelid) go in the
     * query string.
     */
    public FullSet getItems(JSONArray ids, JSONArray fields, String origins, Map<String, String> additionalParams)
            throws SapiException {
        Vector<String> params = new Vector<String>();
        // Unlike the timeline call, origins is a ready-made string sent as is.
        if (origins != null) {
            params.add("origin=" + origins);
        }
        // Extra parameters follow origin, added as key=value with no encoding.
        addParams(params, additionalParams);
        JSONObject body = createItemsRequest(ids, fields);
        // The ids and fields travel in the JSON body of a POST, not in the query string.
        JSONObject response = call("media", "get", params, body, "POST");
        checkForCommonSapiErrorCodesAndThrowSapiException(response, null, true);

        FullSet ret = new FullSet();
        ret.timeStamp = getResponseTime(response);
        JSONObject data = response.optJSONObject("data");
        ret.items = data != null ? data.optJSONArray("items") : null;
        ret.serverUrl = data != null ? data.optString("serverurl", null) : null;
        return ret;
    }

    public SingleItem getItem(String id, JSONArray fields, String origins, Map<String, String> additionalParams)
            throws SapiException {
        JSONArray ids = new JSONArray();
        ids.put(id);
        // Wraps the single id in an array, so the server is asked for a list of one.
        return toSingleItem(getItems(ids, fields, origins, additionalParams));
    }

    /**
     * Items of one media type, by id or, with no ids, a page of limit items from offset. The items
     * are read under data.<dataTag> (e.g. "pictures").
     */
    public FullSet getItems(String remoteUri, String dataTag, JSONArray ids, String limit, String offset)
            throws SapiException {
        Vector<String> params = new Vector<String>();
        if (limit != null) {
            params.add("limit=" + limit);
        }
        if (offset != null) {
            params.add("offset=" + offset);
        }
        // With null ids no body is sent, and the server is asked only by limit and offset; with
        // ids no fields are requested.
        JSONObject body = ids != null ? createItemsRequest(ids, null) : null;
        // For example, remoteUri "picture" makes the resource "media/picture".
        JSONObject response = call("media/" + remoteUri, "get", params, body, "POST");
        checkForCommonSapiErrorCodesAndThrowSapiException(response, null, true);

        FullSet ret = new FullSet();
        ret.timeStamp = getResponseTime(response);
        JSONObject data = response.optJSONObject("data");
        // The array is read under dataTag, not "items", e.g. data.pictures.
        ret.items = data != null ? data.optJSONArray(dataTag) : null;
        ret.serverUrl = data != null ? data.optString("serverurl", null) : null;
        return ret;
    }

    public SingleItem getItem(String remoteUri, String dataTag, String key) throws SapiException {
        JSONArray ids = new JSONArray();
        ids.put(key);
        return toSingleItem(getItems(remoteUri, dataTag, ids, null, null));
    }

    /**
     * Changes of the given types and origins since the anchor (0 = everything).
     */
    public ChangesSet getIncrementalChanges(long anchor, Vector<String> types, String origins,
                                            boolean includeExternalServiceChanges) throws SapiException {
        Vector<String> params = new Vector<String>();
        // from is always sent, and an anchor of 0 asks for the full history.
        params.add("from=" + anchor);
        if (types != null && !types.isEmpty()) {
            params.add("type=" + StringUtil.toCommaSeparatedList(types));
        }
        if (origins != null) {
            params.add("origin=" + origins);
        }
        if (includeExternalServiceChanges) {
            // Only then can the answer carry data.externalservices.
            params.add("externalservices=true");
        }
        JSONObject response = call("media", "get-changes", params, null, "GET");
        checkForCommonSapiErrorCodesAndThrowSapiException(response, null, true);

        ChangesSet ret = new ChangesSet();
        ret.timeStamp = getResponseTime(response);
        ret.added = new JSONArray();
        ret.updated = new JSONArray();
        ret.deleted = new JSONArray();
        JSONObject data = response.optJSONObject("data");
        // Every key of data whose value is an object is taken as one type's changes with N, U and
        // D arrays; other values, such as the externalservices array, give null from optJSONObject
        // and are skipped.
        if (data != null) {
            Enumeration keys = data.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                JSONObject typeChanges = data.optJSONObject(key);
                if (typeChanges != null) {
                    // Changes of all types are merged. For example,
                    // {"picture":{"N":[1,2],"D":[5]},"video":{"U":[7]}} gives added [1,2], updated
                    // [7] and deleted [5].
                    append(ret.added, typeChanges.optJSONArray("N"));
                    append(ret.updated, typeChanges.optJSONArray("U"));
                    append(ret.deleted, typeChanges.optJSONArray("D"));
                }
            }
            ret.externalServices = data.optJSONArray("externalservices");
        }
        return ret;
    }

    /**
     * A single type, remoteUri, with external service changes left out.
     */
    public ChangesSet getIncrementalChanges(long anchor, String remoteUri, String origins) throws SapiException {
        Vector<String> types = new Vector<String>();
        types.add(remoteUri);
        return getIncrementalChanges(anchor, types, origins, false);
    }

    /**
     * Throws the SapiException for an "error" in the response (its code, message and cause).
     * A null response is an error only when nullIsError is set.
     */
    public static void checkForCommonSapiErrorCodesAndThrowSapiException(JSONObject response, String defaultCode,
                                                                         boolean nullIsError) throws SapiException {
        // A null response throws only when the caller asked for it, and otherwise passes without
        // error.
        if (response == null) {
            if (nullIsError) {
                Log.error(TAG_LOG, "Empty SAPI response");
                throw new SapiException.Unknown();
            }
            return;
        }
        SapiResultError error = SapiResultError.extractFromSapiResponse(response);
        if (error != null) {
            Log.error(TAG_LOG, "SAPI error: " + error);
            // The server's code wins over defaultCode. Every call in this class passes a null
            // default, so an error without a code becomes Unknown.
            String code = error.getCode() != null ? error.getCode() : defaultCode;
            if (code == null) {
                throw new SapiException.Unknown();
            }
            throw new SapiException(code, error.getMessage(), error.getCause());
        }
    }

    /**
     * Transport failures become SapiExceptions: 401 HTTP-401, 402 HTTP-402, 403 HTTP-403,
     * 404/501 CallNotSupported, 400 HTTP-400, other I/O NoConnection, bad JSON Unknown.
     */
    private JSONObject call(String resource, String action, Vector<String> params, JSONObject body, String method)
            throws SapiException {
        // The catch clauses run from specific to general; a new clause must go above any clause it
        // extends, as Java rejects an unreachable catch.
        try {
            return sapiHandler.query(resource, action, params, null, body, method);
        } catch (NotAuthorizedCallException e) {
            // A disabled user maps to HTTP-403, and any other refusal to HTTP-401.
            if (e.getReason() == NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER) {
                throw new SapiException(SapiException.HTTP_403, "User disabled");
            }
            throw new SapiException(SapiException.HTTP_401, "Not authorized");
        } catch (PaymentRequiredException e) {
            throw new SapiException(SapiException.HTTP_402, "Payment required");
        } catch (NotSupportedCallException e) {
            throw new SapiException.CallNotSupported();
        } catch (HttpErrorException e) {
            if (e.getCode() == 400) {
                throw new SapiException(SapiException.HTTP_400, "Bad request");
            }
            // Other statuses keep their number, e.g. 500 becomes the code "HTTP-500".
            throw new SapiException("HTTP-" + e.getCode(), e.getMessage());
        } catch (IOException e) {
            Log.error(TAG_LOG, "SAPI connection error", e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            Log.error(TAG_LOG, "SAPI response is not JSON", e);
            throw new SapiException.Unknown();
        }
    }

    /**
     * Leaves out null parts. For example, ids ["a"] and null fields give {"data":{"ids":["a"]}}.
     */
    private JSONObject createItemsRequest(JSONArray ids, JSONArray fields) throws SapiException {
        try {
            JSONObject data = new JSONObject();
            if (ids != null) {
                data.put("ids", ids);
            }
            if (fields != null) {
                data.put("fields", fields);
            }
            JSONObject body = new JSONObject();
            body.put("data", data);
            return body;
        } catch (JSONException e) {
            // A JSON build failure becomes Unknown, like the other malformed data cases.
            throw new SapiException.Unknown();
        }
    }

    /**
     * Keeps only the first item; any further items are dropped, while time and server URL are
     * copied.
     */
    private SingleItem toSingleItem(FullSet set) {
        SingleItem ret = new SingleItem();
        ret.timeStamp = set.timeStamp;
        ret.serverUrl = set.serverUrl;
        if (set.items != null && set.items.length() > 0) {
            ret.item = set.items.optJSONObject(0);
        }
        return ret;
    }

    private void addParams(Vector<String> params, Map<String, String> additionalParams) {
        if (additionalParams != null) {
            for (Map.Entry<String, String> entry : additionalParams.entrySet()) {
                // Keys and values are joined without encoding, so they must already be valid for
                // the query string.
                params.add(entry.getKey() + "=" + entry.getValue());
            }
        }
    }

    private void append(JSONArray to, JSONArray from) {
        if (from != null) {
            for (int i = 0; i < from.length(); i++) {
                // opt copies each element as it is, strings or not.
                to.put(from.opt(i));
            }
        }
    }

    private long getResponseTime(JSONObject response) {
        try {
            // A missing value falls back to "-1", and a value that is not a number is also caught
            // as -1, so callers only need to test for a positive time.
            return Long.parseLong(response.optString("responsetime", "-1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
