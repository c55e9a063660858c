/*
 * Fetches the transcoding status and playback URL of a set of remote items and writes them into
 * the media source's metadata table. getTranscodingStatuses asks the source's SAPI retriever for
 * these two fields for the given guids. It turns each returned JSON object into a MediaSyncItem,
 * fills a tuple for the matching local id with VideoTupleFiller, and applies all tuples in one
 * bulk update. Failures from the SAPI call layer are mapped onto SapiException subtypes.
 */
package com.gallavio.client.source;

import com.gallavio.client.mediatype.video.VideoTupleFiller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Vector;

public class TranscodingStatusFetcher {

    private static final String TAG_LOG = Labels.class.getSimpleName();
    private Vector<String> guids = new Vector<String>();
    private SapiSyncHandler sapiSyncHandler;

    public TranscodingStatusFetcher(Vector<String> guids, SapiSyncHandler sapiSyncHandler) {
        this.guids = guids;
        this.sapiSyncHandler = sapiSyncHandler;
    }

    /**
     * Does nothing when there are no guids or the network is down. A SapiException from the item
     * request is logged and swallowed, while the other checked failures below are rethrown as
     * SapiException subtypes.
     */
    public void getTranscodingStatuses(SourcePlugin mediaSource,
            NetworkStatus networkStatus) throws SapiException {
        if (guids == null || guids.size() <= 0) {
            return;
        }

        try {
            if (networkStatus.isConnected()) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "Starting to get Transcoding Statuses");
                }

                // Start the bulk editing
                Vector<Table.BulkOperation> operationsList = new Vector<Table.BulkOperation>();
                // The table is opened only once the server has returned items.
                Table table = mediaSource.getMetadataTable();

                JSONArray fields = new JSONArray();
                fields.put("transcodingstatus");
                fields.put("playbackurl");

                SapiRemoteItemsRetriever.RemoteItemsInfo info = null;
                try {
                    // The source's SyncSource is cast straight to SapiSyncSource, so this method
                    // only works for SAPI-backed sources.
                    info = ((SapiSyncSource) mediaSource.getSyncSource())
                            .createSapiRemoteItemsRetriever(sapiSyncHandler)
                            .getItems(getIds(), fields);
                } catch (SapiException ex) {
                    Log.error(TAG_LOG, "Error getting status from server", ex);
                    return;
                }

                JSONArray items = info.dataSet.items;

                // Populate the list of operations.
                if (items != null) {
                    table.open();
                    VideoTupleFiller tupleFiller = new VideoTupleFiller(null, PlatformFactory.createMediaUtils());
                    HashMap<String, Long> guidsToIdsMapping = mediaSource.getGuidsIdsMapping();

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject object = items.getJSONObject(i);
                        // The JSON "id" is used as the item key and looked up in the source's
                        // guid-to-local-id mapping, so each server item updates the existing local
                        // row with that id.
                        MediaSyncItem item = new MediaSyncItem(object.getString("id"), null, 'N', null, object, null);
                        Tuple tuple  = table.createNewRow(guidsToIdsMapping.get(item.getKey()));

                        tupleFiller.populateTupleWithMetadata(tuple, null, item);
                        operationsList.add(table.new BulkOperation(Table.BulkOperation.UPDATE, tuple));
                    }

                    // Perform the bulk update
                    if (!operationsList.isEmpty()) {
                        if (Log.isLoggable(Log.TRACE)) {
                            Log.trace(TAG_LOG, "Updating " + operationsList.size() + " video transcoding status");
                        }

                        try {
                            // A failing bulk update is only logged, so callers cannot tell whether
                            // the rows were written.
                            table.bulkOperations(operationsList);
                        } catch (Table.BulkOperationException e) {
                            Log.error(TAG_LOG, "ERROR updating bulk video transcoding status", e);
                        }
                    }

                }

            }
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            Log.error(TAG_LOG, "Server SAPI exception unknown", e);
            throw new SapiException.Unknown();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Server SAPI no connection", e);
            throw new SapiException.NoConnection();
        }

    }

    /**
     * Each guid must be a decimal long. For example, "42" becomes the JSON number 42, while a
     * non-numeric guid makes Long.parseLong throw NumberFormatException, which the caller does not
     * catch.
     */
    private JSONArray getIds() throws UnsupportedEncodingException {
        JSONArray ret = new JSONArray();
        for (String guid : guids) {
            ret.put(Long.parseLong(guid));
        }
        return ret;
    }
}
