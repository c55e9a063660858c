/*
 * Runs one sync of a SAPI source. It casts the source to SapiSyncSource and its anchor to
 * SapiSyncAnchor, asks the source for a SapiRemoteItemsRetriever, downloads either the full
 * listing or the changes, then pushes local deletions, and writes the anchors last. Downloaded
 * JSON is turned into SapiSyncItems and handed to the source in batches through applyChanges.
 * cancel can be called while sync runs: it sets a volatile flag and cancels currentSource, and the
 * loops poll that flag through cancelIfNeeded, which throws SyncException 5.
 */
package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.sync.SyncConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.SyncManagerI;
import com.gallavio.sync.SyncSource;
import com.gallavio.sync.TwinDetectionSource;
import com.gallavio.syncml.spds.DeviceConfig;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Syncs a SAPI source (media, family, folders) with the server. Items come from the server: with
 * no download anchor, or in slow (201) and refresh-from-server (205) mode, the whole listing is
 * read page by page and local items the server no longer has are removed; otherwise only the
 * changes since the download anchor are read. Items the source reports as deleted are deleted on
 * the server. The anchor is moved on only when the sync completes.
 *
 * Failures end the sync with a SyncException: 5 cancelled, 6 call not supported, 401 not
 * authorized, 402 payment required, 403 user disabled, 406 no connection, 400 any other.
 */
public class SapiSyncManager implements SyncManagerI {

    private static final String TAG_LOG = SapiSyncManager.class.getSimpleName();

    /**
     * Most ids per getItems request in downloadChanges; for example, 250 changed ids give pages of
     * 100, 100 and 50.
     */
    private static final int GET_ITEMS_LIMIT = 100;

    private final SyncConfig syncConfig;
    private final DeviceConfig deviceConfig;
    private final Configuration configuration;

    /**
     * Volatile, so a cancel from another thread is seen by the running loops.
     */
    private volatile boolean cancelled = false;
    /**
     * The source being synced, null between syncs; cancel forwards to it.
     */
    private volatile SyncSource currentSource = null;

    public SapiSyncManager(SyncConfig syncConfig, DeviceConfig deviceConfig, Configuration configuration) {
        this.syncConfig = syncConfig;
        this.deviceConfig = deviceConfig;
        this.configuration = configuration;
    }

    @Override
    public void sync(SyncSource src, int syncMode, boolean askServerCaps) throws SyncException {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Sync of " + src.getName() + " in mode " + syncMode);
        }
        // Reset at the start, so a cancel of an earlier sync does not abort this one.
        cancelled = false;
        currentSource = src;
        // src must be a SapiSyncSource whose anchor is a SapiSyncAnchor; otherwise a cast throws
        // ClassCastException before beginSync.
        SapiSyncSource sapiSource = (SapiSyncSource) src;
        SapiSyncAnchor anchor = (SapiSyncAnchor) src.getConfig().getSyncAnchor();
        SapiRemoteItemsRetriever retriever = sapiSource.createSapiRemoteItemsRetriever(createSapiSyncHandler());

        // For example, mode 200 with a download anchor of 0 is a full sync.
        boolean fullSync = syncMode == 201 || syncMode == 205 || anchor.getDownloadAnchor() == 0;
        // Any full sync begins in mode 201, except 205, which is passed on; an incremental mode is
        // passed unchanged.
        src.beginSync(fullSync && syncMode != 205 ? 201 : syncMode, false);
        try {
            long nextAnchor;
            if (fullSync) {
                nextAnchor = downloadAllItems(src, sapiSource, retriever);
            } else {
                nextAnchor = downloadChanges(src, sapiSource, retriever, anchor.getDownloadAnchor());
            }
            // Deletions go to the server after the download, in both full and incremental syncs.
            sendDeletedItems(src);

            // The last cancel check comes before the anchors move, so a cancelled sync keeps its
            // old anchors.
            cancelIfNeeded();
            // A missing server time (-1) leaves the download anchor as it was; the upload anchor
            // takes the local clock.
            if (nextAnchor > 0) {
                anchor.setDownloadAnchor(nextAnchor);
            }
            anchor.setUploadAnchor(System.currentTimeMillis());
        } catch (SapiException e) {
            Log.error(TAG_LOG, "Sync of " + src.getName() + " failed", e);
            throw toSyncException(e);
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Bad server data during sync of " + src.getName(), e);
            throw new SyncException(400, "Invalid server response: " + e.getMessage());
        } finally {
            // endSync runs on every path, and the nested finally clears currentSource even if
            // endSync throws.
            try {
                src.endSync();
            } finally {
                currentSource = null;
            }
        }
    }

    @Override
    public void cancel() {
        Log.info(TAG_LOG, "Cancelling sync");
        cancelled = true;
        // The field is read once into a local, so a sync ending at the same moment cannot null it
        // between the check and the call.
        SyncSource src = currentSource;
        if (src != null) {
            src.cancel();
        }
    }

    /**
     * Protected factories: downloads use a SapiSyncHandler, and deletions use a plain SapiHandler
     * built for each request.
     */
    protected SapiSyncHandler createSapiSyncHandler() {
        return new SapiSyncHandler(configuration);
    }

    protected SapiHandler createSapiHandler() {
        return new SapiHandler(configuration, configuration.getCredentialsProvider());
    }

    /**
     * Reads the whole listing; returns its server time.
     */
    private long downloadAllItems(SyncSource src, SapiSyncSource sapiSource, SapiRemoteItemsRetriever retriever)
            throws SapiException, JSONException, SyncException {
        Set<String> remoteGuids = new HashSet<String>();
        // Only the first page's time is kept, so the next incremental sync asks for changes from
        // the start of the listing.
        long timeStamp = -1;
        SapiRemoteItemsRetriever.MoreToken token = null;
        do {
            cancelIfNeeded();
            // The token is null for the first page, and the loop ends when the retriever returns
            // no moreToken.
            SapiRemoteItemsRetriever.RemoteItemsInfo info = retriever.getAllItems(token, null);
            if (timeStamp < 0) {
                timeStamp = info.timeStamp;
            }
            if (info.dataSet != null) {
                // remoteGuids collects every guid listed, which the deletion pass below relies on.
                applyItems(src, sapiSource, info.dataSet.items, info.dataSet.serverUrl, remoteGuids);
            }
            token = info.moreToken;
        } while (token != null);

        // The server is the reference: what it does not list is gone
        Vector<SyncItem> deleted = new Vector<SyncItem>();
        // This runs only after every page has been read; a failure or cancel mid-listing throws
        // first, so a partial listing never deletes local items.
        ArrayList<String> localGuids = sapiSource.getAllItemsGuids();
        for (String guid : localGuids) {
            if (!remoteGuids.contains(guid)) {
                addDeletedItem(sapiSource, guid, deleted);
            }
        }
        applyChanges(src, deleted);
        return timeStamp;
    }

    /**
     * Reads the changes since the anchor; returns the next anchor.
     */
    private long downloadChanges(SyncSource src, SapiSyncSource sapiSource, SapiRemoteItemsRetriever retriever,
                                 long downloadAnchor) throws SapiException, JSONException, SyncException {
        cancelIfNeeded();
        SapiRemoteItemsRetriever.RemoteChangesInfo changes = retriever.getRemoteChanges(downloadAnchor);
        SapiSyncHandler.ChangesSet changesSet = changes.changesSet;
        if (changesSet == null) {
            // With no change set nothing is applied, yet the next anchor is still returned.
            return changes.nextAnchor;
        }

        // Added and updated ids are merged, because both need full metadata from the server.
        JSONArray ids = new JSONArray();
        appendIds(ids, changesSet.added);
        appendIds(ids, changesSet.updated);
        for (int start = 0; start < ids.length(); start += GET_ITEMS_LIMIT) {
            cancelIfNeeded();
            JSONArray page = new JSONArray();
            for (int i = start; i < ids.length() && i < start + GET_ITEMS_LIMIT; i++) {
                page.put(ids.get(i));
            }
            SapiRemoteItemsRetriever.RemoteItemsInfo info = retriever.getItems(page);
            if (info.dataSet != null) {
                // A null set, since an incremental sync does not track the guids it receives.
                applyItems(src, sapiSource, info.dataSet.items, info.dataSet.serverUrl, null);
            }
        }

        Vector<SyncItem> deleted = new Vector<SyncItem>();
        if (changesSet.deleted != null) {
            for (int i = 0; i < changesSet.deleted.length(); i++) {
                // Only deleted guids that map to a local luid become deletions.
                addDeletedItem(sapiSource, changesSet.deleted.getString(i), deleted);
            }
        }
        applyChanges(src, deleted);
        return changes.nextAnchor;
    }

    /**
     * Items the source already holds (same guid, or a twin) are updates, the others additions.
     */
    private void applyItems(SyncSource src, SapiSyncSource sapiSource, JSONArray items, String serverUrl,
                            Set<String> receivedGuids) throws JSONException, SyncException {
        if (items == null) {
            return;
        }
        Vector<SyncItem> changes = new Vector<SyncItem>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            // An item without "id" throws JSONException, which ends the sync with 400.
            String guid = json.getString("id");
            if (receivedGuids != null) {
                receivedGuids.add(guid);
            }
            // Every item starts as new ('N') and is turned into an update below when a local copy
            // is found.
            SapiSyncItem item = sapiSource.createSyncItem(guid, src.getType(), 'N', null, json, serverUrl);
            item.setGuid(guid);
            String luid = sapiSource.getItemLuid(guid);
            // A known guid becomes an update of the item under that local key.
            if (luid != null) {
                item.setKey(luid);
                item.setState('U');
            } else if (src instanceof TwinDetectionSource && ((TwinDetectionSource) src).findTwin(item) != null) {
                // findTwin gave the item the key of its local twin
                item.setState('U');
            }
            changes.addElement(item);
        }
        // One applyChanges call per page of items.
        applyChanges(src, changes);
    }

    private void addDeletedItem(SapiSyncSource sapiSource, String guid, Vector<SyncItem> deleted) {
        String luid = sapiSource.getItemLuid(guid);
        // Guids with no local item are skipped, as there is nothing to delete.
        if (luid != null) {
            SyncItem item = new SyncItem(luid);
            item.setState('D');
            deleted.addElement(item);
        }
    }

    private void applyChanges(SyncSource src, Vector<SyncItem> items) throws SyncException {
        // Empty batches are not passed on; the cancel flag is checked before each batch.
        if (!items.isEmpty()) {
            cancelIfNeeded();
            src.applyChanges(items);
        }
    }

    /**
     * Sends the deletions the source reports, one request per media type, and reports their
     * outcome back to the source.
     */
    private void sendDeletedItems(SyncSource src) throws SyncException, SapiException {
        // Items that are not SapiSyncItems, or lack a guid or media type, are left out of the
        // request and get no status back.
        Hashtable<String, Vector<SapiSyncItem>> byMediaType = new Hashtable<String, Vector<SapiSyncItem>>();
        SyncItem item;
        // Drains the source's deleted items until it returns null.
        while ((item = src.getNextDeletedItem()) != null) {
            if (item instanceof SapiSyncItem) {
                SapiSyncItem sapiItem = (SapiSyncItem) item;
                String mediaType = sapiItem.getItemMediaType();
                if (StringUtil.isNotNullNorEmpty(sapiItem.getGuid()) && mediaType != null) {
                    Vector<SapiSyncItem> list = byMediaType.get(mediaType);
                    if (list == null) {
                        list = new Vector<SapiSyncItem>();
                        byMediaType.put(mediaType, list);
                    }
                    list.addElement(sapiItem);
                }
            }
        }
        // With nothing to send, no request is made and no status is applied.
        if (byMediaType.isEmpty()) {
            return;
        }
        Vector<SapiItemStatus> statuses = new Vector<SapiItemStatus>();
        Enumeration<String> mediaTypes = byMediaType.keys();
        while (mediaTypes.hasMoreElements()) {
            cancelIfNeeded();
            String mediaType = mediaTypes.nextElement();
            Vector<SapiSyncItem> list = byMediaType.get(mediaType);
            // One request and one status per type, shared by each item of that type; for example,
            // 3 pictures and 1 video give 2 requests and 4 statuses.
            int status = deleteOnServer(mediaType, list);
            for (SapiSyncItem deleted : list) {
                statuses.addElement(new SapiItemStatus(deleted, status,
                        new SapiRemoteItem(deleted.getGuid(), null)));
            }
        }
        src.applyItemsStatus(statuses);
    }

    /**
     * POST media/<type>?action=delete with {"data":{"<plural>":[guids]}}; returns 200 on success
     * (also for items the server has already removed) and 500 on a server error.
     */
    private int deleteOnServer(String mediaType, Vector<SapiSyncItem> items) throws SapiException {
        try {
            JSONArray guids = new JSONArray();
            for (SapiSyncItem item : items) {
                guids.put(item.getGuid());
            }
            JSONObject data = new JSONObject();
            // The key is the plural name of the media type, from MediaTypePluginManager.
            data.put(MediaTypePluginManager.getMediaTypeMultiple(mediaType), guids);
            JSONObject request = new JSONObject();
            request.put("data", data);
            JSONObject response = createSapiHandler().query("media/" + mediaType, "delete", null, null, request, "POST");
            SapiResultError error = response != null ? SapiResultError.extractFromSapiResponse(response) : null;
            // Three error codes count as success, as does a null answer; any other error marks the
            // whole batch 500.
            if (error != null && !"MED-1016".equals(error.getCode()) && !"MED-1017".equals(error.getCode())
                    && !"PIC-1000".equals(error.getCode())) {
                Log.error(TAG_LOG, "Cannot delete " + mediaType + " items: " + error);
                return 500;
            }
            return 200;
        } catch (NotSupportedCallException e) {
            throw new SapiException.CallNotSupported();
        } catch (NotAuthorizedCallException e) {
            throw new SapiException(e.getReason() == NotAuthorizedCallException.NotAuthorizedReason.DISABLED_USER
                    ? SapiException.HTTP_403 : SapiException.HTTP_401, "Not authorized");
        } catch (PaymentRequiredException e) {
            throw new SapiException(SapiException.HTTP_402, "Payment required");
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot delete items", e);
            throw new SapiException.NoConnection();
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Invalid delete response", e);
            return 500;
        }
    }

    private void appendIds(JSONArray to, JSONArray from) throws JSONException {
        if (from != null) {
            for (int i = 0; i < from.length(); i++) {
                to.put(from.getString(i));
            }
        }
    }

    private void cancelIfNeeded() throws SyncException {
        if (cancelled) {
            // Code 5 is the cancel code, the same as in the class comment.
            throw new SyncException(5, "Sync cancelled");
        }
    }

    private SyncException toSyncException(SapiException e) {
        String code = e.getCode();
        if (SapiException.CALL_NOT_SUPPORTED.equals(code)) {
            return new SyncException(6, "Call not supported by the server");
        } else if (SapiException.HTTP_401.equals(code)) {
            return new SyncException(401, "Not authorized");
        } else if (SapiException.HTTP_402.equals(code)) {
            return new SyncException(402, "Payment required");
        } else if (SapiException.HTTP_403.equals(code)) {
            return new SyncException(403, "User disabled");
        } else if (SapiException.NO_CONNECTION.equals(code)) {
            return new SyncException(406, "No connection");
        }
        // Codes not matched above, e.g. "HTTP-500", become 400 with the code in the message.
        return new SyncException(400, "Server error " + code);
    }
}
