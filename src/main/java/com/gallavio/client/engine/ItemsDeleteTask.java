/*
 * Deletes locally marked items on the server, then removes them from the local metadata. delete()
 * first reads each id's row to collect its GUID, media type and upload status into ItemToDelete
 * records. Rows with no GUID are removed locally at once, and a row not flagged as deleted aborts
 * the whole task. It then sends one SAPI delete per media type, retrying with backoff on
 * DeleteException. It records a lastErrorCode for other failures. run() posts the success message,
 * while getNextSuggestedRescheduleTime() either reschedules after a network error (code 1001) or
 * posts the failure message with that code.
 */
package com.gallavio.client.engine;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.UnknownSapiVersionException;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.NotAuthorizedCallException;
import com.gallavio.sapisync.NotSupportedCallException;
import com.gallavio.sapisync.PaymentRequiredException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Deletes a number of items defined by their GUIDs
 */
public class ItemsDeleteTask extends BasicTask {

    private static final int MAX_RETRIES = 2;
    private static final String TAG_LOG = ItemsDeleteTask.class.getSimpleName() ;
    
    /**
     * Reset to 1000 at the start of each delete(). It becomes 1001 for temporary network failures,
     * which are the only ones getNextSuggestedRescheduleTime() reschedules, or 1003 for
     * PaymentRequiredException.
     */
    private int lastErrorCode = 1000;
    /**
     * The local ID of the items to delete
     */
    protected Vector<Long> ids;

    /**
     * The metadata table where information is stored
     */
    protected Table metadata;

    /**
     * The table of excluded metadata
     */
    protected Table excludedMetadata;

    /**
     * The configuration
     */
    protected Configuration configuration;

    /**
     * Written only by delete(). Read by run() to post the success event and by
     * getNextSuggestedRescheduleTime() to decide on a retry or a failure event.
     */
    protected boolean success;

    private SapiHandler sapiHandler;
    
    private final RescheduleStrategyProvider rescheduleStrategyProvider;    
    
    public ItemsDeleteTask(Vector<Long> ids, Table metadata,
            Table excludedMetadata, Controller controller) {
        this.ids = ids;
        this.metadata = metadata;
        this.excludedMetadata = excludedMetadata;
        this.configuration = controller.getConfiguration();
        this.rescheduleStrategyProvider = new DefaultRescheduleStrategyProvider();
        // Set through the protected setter so a subclass can replace the handler that
        // deleteItems() uses.
        setSapiHandler(new SapiHandler(configuration, configuration.getCredentialsProvider()));
    }

    /**
     * Only the success event is posted here. A failed run reports through
     * getNextSuggestedRescheduleTime(), which the scheduler calls afterwards.
     */
    public void run() {
        try {
            delete();
        } finally {
            if (success) {
                generateSuccessEvent();
            }
        }
    }

    public boolean getSuccess() {
        return success;
    }

    /**
     * Perform the delete operation
     */
    public void delete() {
        success = false;
        lastErrorCode = 1000;
        QueryResult c = null;
        Vector<ItemToDelete> itemsToDelete = new Vector<ItemToDelete>();
        Long id;
        
        // Returns with success false and code 1000, so the task is not rescheduled and a failure
        // event follows.
        if (configuration.isCredentialsCheckPending()) {
            // Do not start any operation if the credentials are not checked
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "User is not logged in, giving up");
            }
            return;
        }

        // Prepare the list of GUIDs to delete and remove them
        // from the table
        try {
            metadata.open();
            ItemToDelete item;
            for (Iterator<Long> i = ids.iterator(); i.hasNext(); ) {
                id = i.next();
                QueryFilter qf = metadata.createQueryFilter(id);
                // Only one query result is kept open at a time; the one left over after the loop
                // is closed in the finally block.
                if (c != null) {
                    c.close();
                }
                c = metadata.query(qf);

                // An id with no row is only logged and left out of the deletion.
                if (c.hasMoreElements()) {
                    // We get the first element
                    Tuple item1 = c.nextElement();
                    String guid = item1.getStringFieldOrNullIfUndefined(
                            item1.getColIndexOrThrow("guid"));
                    String mediaType =
                    		MediaTypePluginManager.getMediaTypePluginForItem(
                    				item1).getMediaType();
                    // Without a GUID the server cannot be addressed, so the item is dropped
                    // locally and skipped.
                    if(StringUtil.isNullOrEmpty(guid)) {
                        Log.error(TAG_LOG, "No GUID defined, deletion is impossible");
                        MediaMetadataUtils.removeFromDigitalLife(id, metadata, excludedMetadata);
						continue;
                    }
                    long deleted = item1.getLongField(
                            metadata.getColIndexOrThrow("deleted")).longValue();
                    // One row not flagged as deleted throws DeleteException, which the catch below
                    // turns into an early return before any server call. So no item in the batch
                    // is deleted.
                    if(deleted != 1) {
                        throw new DeleteException("Item " + id + 
                                                  " is not marked as deleted on the DB");
                    }

                    Long uploadStatus = item1.getLongField(
                            metadata.getColIndexOrThrow("upload_content_status"));

                    item = new ItemToDelete(mediaType, guid, id, uploadStatus);
                    itemsToDelete.add(item);
                } else {
                    Log.error(TAG_LOG, "Cannot find item to delete " + id);
                }
            }
        } catch (DeleteException e) {
            Log.error(TAG_LOG, "Invalid delete task", e);
            return;
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot query metadata table", e);
            return;
        } finally {
            // We have all the items we need
            if (c != null) {
                c.close();
            }
            // Runs on every path, including the early returns, so the table is closed before the
            // network phase starts.
            try {
                metadata.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Do the actual delete operation
        int retry = 0;
        boolean bulkDeleteFailed = false;
        // Seconds to sleep before a retry, doubled each time. With MAX_RETRIES of 2 there are at
        // most three attempts, separated by waits of 1 s and then 2 s.
        int waitTime = 1;
        do {
            
            //Remove from the vector all items that are not yet uploaded
            Vector<ItemToDelete> itemsToDeleteNotUploaded = new Vector<ItemToDelete>();
            // Items still marked as not uploaded are dropped from the list with no server call and
            // no local removal.
            for (ItemToDelete itemToDelete : itemsToDelete) {
                if (itemToDelete.getUploadStatus() == MediaMetadata.ITEM_NOT_UPLOADED) {
                    itemsToDeleteNotUploaded.add(itemToDelete);
                }
            }
            if (itemsToDeleteNotUploaded.size() > 0) {
                itemsToDelete.removeAll(itemsToDeleteNotUploaded);
            }
            
            // The batch may be empty here, for example when every id was missing, had no GUID or
            // was never uploaded. That counts as success.
            if (itemsToDelete.size() == 0) {
                success = true;
                break;
            }
            
            try {
                // Media types come back in first-seen order, and each one gets its own request
                // holding all its GUIDs.
                Vector<String> mediaTypes = getMediaTypesFromItems(itemsToDelete);
                for (String mediaType : mediaTypes) {
                    Vector<String> guids = new Vector<String>();
                    for (int i = 0; i < itemsToDelete.size(); i++) {
                        if (itemsToDelete.get(i).getMediaType().equals(mediaType)) {
                            guids.add(itemsToDelete.get(i).getGuid());
                        }
                    }
                    deleteItems(guids, mediaType, sapiHandler);
                    
                    // Remove from the metadata
                    itemsToDeleteNotUploaded.clear();
                    for (ItemToDelete itemToDelete : itemsToDelete) {
                        if (guids.contains(itemToDelete.getGuid())) {
                            itemsToDeleteNotUploaded.add(itemToDelete);
                            // An item is removed locally only after deleteItems() returns without
                            // throwing. That includes the server error codes it ignores.
                            MediaMetadataUtils.removeFromDigitalLife(itemToDelete.getId(), metadata, excludedMetadata);
                        }
                    }
                    
                    //Remove from vector of items to delete
                    if (itemsToDeleteNotUploaded.size() > 0) {
                        // Dropping finished items means a retry after a failure on a later media
                        // type resends only the pending ones. For example, if photos succeed and
                        // videos fail, only the videos are retried.
                        itemsToDelete.removeAll(itemsToDeleteNotUploaded);
                    }
                }
                bulkDeleteFailed = false;
            } catch (DeleteException e) {
                Log.error(TAG_LOG, "Cannot delete item", e);
                bulkDeleteFailed = true;
                // Only DeleteException, meaning a SAPI error reply, unsupported call, JSON error
                // or unknown SAPI version, is retried.
                if (retry < MAX_RETRIES) {
                    retry++;
                    // Retry after waitTime seconds, doubling the amount of time
                    // on each iteration as exponential backoff
                    try {
                        Thread.sleep(waitTime * 1000);
                    } catch (Exception e1) {
                        // Ignore
                    }
                    waitTime *= 2;
                    // The continue jumps to the loop condition, which is true because
                    // bulkDeleteFailed was just set.
                    continue;
                } else {
                    Log.error(TAG_LOG, "Cannot delete item, giving up", e);
                    return;
                }
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot delete item, giving up", e);
                // IOException and connection errors are indication of a temporary failure
                if (e instanceof PaymentRequiredException) {
                    lastErrorCode = 1003;
                } else if (e instanceof IOException) {
                    lastErrorCode = 1001;
                } else if (e instanceof SapiException) {
                    SapiException sapiException  = (SapiException) e;
                    // Only these two SAPI codes count as network failures (1001) that allow a
                    // reschedule.
                    if ("NO_CONNECTION".equals(sapiException.getCode())
                        || "HTTP-400".equals(sapiException.getCode())) {
                        // Temporary network failure
                        lastErrorCode = 1001;
                    }
                }
                return;
            }
        } while(bulkDeleteFailed);
        // Reached once a full pass over every media type completes with no DeleteException.
        success = true;
    }

    protected void setSapiHandler(SapiHandler sapiHandler) {
        this.sapiHandler = sapiHandler;
    }

    /**
     * Ids are appended with no separator, so ids 12 and 34 in a table named "media" give
     * "ItemsDeleteTask for id 1234 in media".
     */
    public String getId() {
        StringBuffer ret = new StringBuffer("ItemsDeleteTask for id ");
        for (Long l : ids) {
            ret.append(l);
        }
        ret.append(" in ").append(metadata.getName());
        return ret.toString();
    }

    public String toString() {
        return getId();
    }

    /**
     * Empty callbacks; set only while a delete request is running.
     */
    private class SapiDeleteSyncListener implements SapiHandler.SapiQueryListener {
        public void queryStarted(long byteToSend) {}
        public void queryProgress(long byteSent) {}
        public void queryEnded() {}
    }

    @Override
    public long getNextSuggestedRescheduleTime(int numberOfPreviousAttempts, Throwable exception) {
        // -1 means "do not reschedule". A computed time is returned only when the task failed with
        // code 1001.
        long nextTime = -1;
        if (rescheduleStrategyProvider != null && !success && lastErrorCode == 1001) {
            nextTime = rescheduleStrategyProvider.computeNextRescheduleTime(numberOfPreviousAttempts);
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "The delete task completed with a network error, reschedule it at " + nextTime);
            }
        }
        // The failure event is posted only when there will be no further attempt, either because
        // of a non-network code or because the provider returned -1. A successful task gets -1 and
        // no event.
        if (nextTime == -1 && !success) {
            generateFailureEvent();
        }
        return nextTime;
    }

    /**
     * Delete the given items from the server.
     * 
     * @param guids the GUIDs of the items to delete
     */
    private void deleteItems( Vector<String> guids, String mediaType, SapiHandler sapiHandler)
    throws DeleteException, IOException {

        // An empty list returns with no request sent.
        if (guids.size() == 0) {
            // Nothing to do
            return;
        }

        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Deleting items " + guids.toString());
        }  

        //Set listener for server error
        sapiHandler.setSapiRequestListener(new SapiDeleteSyncListener());

        // Compose the request. We use one single request for each media type.
        try {
            // The softdelete=true parameter is added only when the server reports the TRASH
            // feature.
            Vector<String> params = new Vector<String>();
            if (ServerCaps.from(configuration).isSupported(ServerCaps.Feature.TRASH)) {
                params.addElement("softdelete=true");
            }

            // The URL uses the single media type, while the request body is keyed by the plural
            // form returned here.
            String mediaTypeMultiple = MediaTypePluginManager.getMediaTypeMultiple(mediaType);

            JSONObject json = sapiHandler.query("media/"+mediaType, "delete",
                    params, null, 
                    createDeleteRequest(guids, mediaTypeMultiple), "POST");
            //Check for error
            if (json == null || json.has("error")) {
                if (json != null) {
                    JSONObject jsonError = json.getJSONObject("error");
                    String errorCode = jsonError.optString("code");
                    if (errorCode != null) {
                        if ("MED-1016".equals(errorCode)
                                || "MED-1017".equals(errorCode)
                                || "PIC-1000".equals(errorCode)) {
                            // These error codes are not treated as failures
                            return;
                        }
                    }
                }
                throw new DeleteException("SAPI error while deleting item");
            }
            sapiHandler.setSapiRequestListener(null);
        } catch (NotSupportedCallException e) {
            Log.error(TAG_LOG, "Server doesn't support the SAPI call", e);
            throw new DeleteException("Unsupported SAPI call");
        } catch (NotAuthorizedCallException e) {
            Log.error(TAG_LOG, "Server authentication failure, try to login again", e);
            throw e;
        } catch (JSONException e) {
            Log.error(TAG_LOG, "JSON error", e);
            throw new DeleteException("JSON error");
        } catch (UnknownSapiVersionException e) {
        	e.printStackTrace();
        	throw new DeleteException("Unknown SAPI version");
        }
    }

    /**
     * Builds {"data": {<mediaType>: [guid1, guid2, ...]}}, with the GUIDs kept in list order.
     */
    private JSONObject createDeleteRequest(Vector<String> guids, String mediaType) throws JSONException {
    	JSONObject requestJson = new JSONObject();
    	JSONObject dataJson = new JSONObject();
    	JSONArray guidArray = new JSONArray();
    	for (String guid : guids) {
    		guidArray.put(guid);
    	}
    	dataJson.put(mediaType, guidArray);
    	requestJson.put("data", dataJson);
    	return requestJson;
    }

    /**
     * Marks failures that delete() may retry with backoff, as opposed to other exceptions, which
     * end the task.
     */
    private class DeleteException extends Exception {
        public DeleteException(String message) {
            super(message);
        }
    }

    /**
     * Carries the ids and the last error code on the bus, so listeners can tell network failures
     * (1001) from others.
     */
    protected void generateFailureEvent() {
        DeleteTaskMessage m = new DeleteTaskMessage(2);
        m.setIds(ids);
        m.setErrorCode(lastErrorCode);
        Bus.getInstance().sendMessage(m);
    }

    /**
     * Carries only the ids; no error code is set.
     */
    protected void generateSuccessEvent() {
        DeleteTaskMessage m = new DeleteTaskMessage(1);
        m.setIds(ids);
        Bus.getInstance().sendMessage(m);
    }


    /**
     * Holds what delete() read from one metadata row: the media type from its plugin, the GUID,
     * the local id and the upload status. The upload status is checked against
     * MediaMetadata.ITEM_NOT_UPLOADED.
     */
    private class ItemToDelete {
        private String mediaType;
        private String guid;
        private Long id;
        private Long uploadStatus;

        public ItemToDelete(String mediaType, String guid, Long id, Long uploadStatus) {
            this.mediaType = mediaType;
            this.guid = guid;
            this.id = id;
            this.uploadStatus = uploadStatus;
        }

        public String getMediaType() {
            return mediaType;
        }

        public void setMediaType(String mediaType) {
            this.mediaType = mediaType;
        }

        public String getGuid() {
            return guid;
        }
        public void setGuid(String guid) {
            this.guid = guid;
        }
        public Long getId() {
            return id;
        }
        public void setId(Long id) {
            this.id = id;
        }
        public Long getUploadStatus() {
            return uploadStatus;
        }
        public void setUploadStatus(Long uploadStatus) {
            this.uploadStatus = uploadStatus;
        }        
    }
    
    /**
     * Returns each distinct media type once, in the order of first appearance. For types [photo,
     * video, photo] it gives [photo, video].
     */
    private Vector<String> getMediaTypesFromItems(Vector<ItemToDelete> itemsToDelete) {
        Vector<String> mediaTypes = new Vector<String>();
        for (ItemToDelete item : itemsToDelete) {
            if (mediaTypes.contains(item.getMediaType()) == false) {
                mediaTypes.add(item.getMediaType());
            }
        }
        return mediaTypes;
    }
}
