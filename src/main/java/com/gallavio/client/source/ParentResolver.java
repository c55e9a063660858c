/*
 * Fills in missing parent folder ids for rows of a children table by asking a remote service for
 * each item's parent guid and mapping that guid to a local folder id through Folders.
 * resolveUnknownParentsForChildren scans rows whose parent id equals -2, gathers guid-to-id pairs
 * in batches of METADATA_DOWNLOAD_LIMIT, and passes each batch to resolveUnknownParentForItems.
 * That method fetches the remote JSON through getRemoteItems and bulk-updates the rows whose
 * parent guid resolves. ResolverInfo supplies the JSON field names and the retriever, so one flow
 * serves several item kinds.
 */
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class ParentResolver {

    private static final String TAG_LOG = "ParentResolver";

    /**
     * Upper bound on guids per remote request; a full batch is resolved and cleared while the scan
     * continues.
     */
    private final static int METADATA_DOWNLOAD_LIMIT = 100;

    private final Folders folders;

    /**
     * Names the JSON fields that hold an item's guid and its parent guid in the retriever's
     * response, plus the retriever to call.
     */
    public static class ResolverInfo {
        public String jsonGuidField;
        public String jsonParentGuidField;
        public SapiRemoteItemsRetriever sapiRemoteItemsRetriever;

        public ResolverInfo(String jsonGuidField, String jsonParentGuidField,
            SapiRemoteItemsRetriever retriever) {
            this.jsonGuidField = jsonGuidField;
            this.jsonParentGuidField = jsonParentGuidField;
            this.sapiRemoteItemsRetriever = retriever;
        }
    }

    public ParentResolver(Folders folders) {
        this.folders = folders;
    }

    /**
     * Every exception, remote ones included, is logged and swallowed, so a failing batch stops the
     * scan while batches already written stay in place; errors on closing the table are ignored.
     */
    public void resolveUnknownParentsForChildren(FolderChildren children, ResolverInfo info) {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Resolving unknown parents");
        }

        Table childrenTable = children.getChildrenTable();
        QueryResult qResult = null;

        try {
            HashMap<String, Long> idsMapByGuids = null;
            childrenTable.open();
            int indexOfItemIds = childrenTable.getColIndexOrThrow(children.getChildIdColumn());
            int indexOfItemGuids = childrenTable.getColIndexOrThrow(children.getGuidColumn());
            int indexOfItemParentIds = childrenTable.getColIndexOrThrow(children.getParentFolderIdColumn());

            // Items whose parent folder id is unknown
            QueryFilter qFilter = new QueryFilter();
            // -2 marks an unknown parent id, the same value the resolution step treats as still
            // unresolved.
            qFilter.addValueFilter(indexOfItemParentIds, true, 0, -2L);
            qResult = childrenTable.query(qFilter);

            idsMapByGuids = new HashMap<String, Long>();
            while (qResult.hasMoreElements()) {
                Tuple item = qResult.nextElement();
                Long itemId = item.getLongFieldOrNullIfUndefined(indexOfItemIds);
                String itemGuid = item.getStringFieldOrNullIfUndefined(indexOfItemGuids);

                // Add the item id
                if (itemId != null && itemGuid != null) {
                    idsMapByGuids.put(itemGuid, itemId);
                }
                // Download infos if we have reached the download limit
                if (idsMapByGuids.size() >= METADATA_DOWNLOAD_LIMIT) {
                    resolveUnknownParentForItems(idsMapByGuids, childrenTable,
                        indexOfItemParentIds, info);
                    idsMapByGuids.clear();
                }
            }

            // Resolve any other items
            if (!idsMapByGuids.isEmpty()) {
                resolveUnknownParentForItems(idsMapByGuids, childrenTable,
                    indexOfItemParentIds, info);
            }

        } catch (Exception e) {
            Log.error(TAG_LOG, "Error while resolving unknown parents", e);
        } finally {
            // Close the cursor
            if (qResult != null) {
                qResult.close();
            }
            // close the table

            try {
                if (childrenTable != null) {
                    childrenTable.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Rows whose parent guid still maps to -2 are left unchanged and will match the query again on
     * a later call; a failing bulk update is logged, not thrown, while a SapiException from the
     * remote call propagates.
     */
    private void resolveUnknownParentForItems(HashMap<String, Long> idsMapByGuids,
        Table childrenTable, int indexOfItemParentId,
        ResolverInfo info) throws SapiException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Resolving unknown parent for items: " + idsMapByGuids.size());
        }

        // Get the metadata info for this item
        Vector<RemoteItemInfo> remoteItemInfos = getRemoteItems(idsMapByGuids, info);

        long folderId;
        String parentGuid;

        Vector<Table.BulkOperation> operationsUpdate = new Vector<Table.BulkOperation>();
        Tuple itemToUpdate = null;
        for (RemoteItemInfo itemInfo : remoteItemInfos) {

            // Try to extract a folder id from the parent guid if one exists
            parentGuid = itemInfo.itemParentGuid;
            folderId = folders.retrieveFolderIdFromGuid(parentGuid);
            if (folderId != -2L) {

                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Found parent id: " + folderId);
                }

                // The tuple is keyed by the local item id and carries only the parent id field,
                // applied as an UPDATE.
                itemToUpdate = childrenTable.createNewRow(itemInfo.itemId);
                itemToUpdate.setField(indexOfItemParentId, folderId);
                operationsUpdate.add(childrenTable.new BulkOperation(
                    Table.BulkOperation.UPDATE, itemToUpdate));
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Parent is still unknown");
                }
            }
        }

        // Update the items
        if (!operationsUpdate.isEmpty()) {
            try {
                childrenTable.bulkOperations(operationsUpdate);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Failed to apply bulk operations", e);
            }
        }

    }

    /**
     * Sends every guid of the batch in one request. Response entries that are not JSON objects, or
     * whose guid is not in the batch map, are dropped, so only rows of this batch can be updated.
     */
    private Vector<RemoteItemInfo> getRemoteItems(HashMap<String, Long> idsMapByGuids,
        ResolverInfo info) throws
        SapiException {
        JSONArray guids = new JSONArray();
        for (String guid : idsMapByGuids.keySet()) {
            guids.put(guid);
        }

        SapiRemoteItemsRetriever.RemoteItemsInfo itemsRetrieved =
            info.sapiRemoteItemsRetriever.getItems(guids);

        Vector<RemoteItemInfo> itemInfos = new Vector<RemoteItemInfo>();

        // Process the downloaded items
        JSONObject itemJSON;
        String itemGuid;
        String itemParentGuid;
        JSONArray items = itemsRetrieved.dataSet.items;
        Long itemId;
        for (int i = 0; i < items.length(); ++i) {
            itemJSON = items.optJSONObject(i);
            if (itemJSON != null) {
                itemGuid = itemJSON.optString(info.jsonGuidField);
                itemId = idsMapByGuids.get(itemGuid);

                if (itemId != null) {
                    itemParentGuid = itemJSON.optString(info.jsonParentGuidField);
                    itemInfos.add(new RemoteItemInfo(itemId, itemGuid, itemParentGuid));
                }
            }
        }

        return itemInfos;
    }

    /**
     * One matched response entry: the local row id, its guid and the remote parent guid.
     */
    private class RemoteItemInfo {

        public Long itemId;
        public String itemGuid;
        public String itemParentGuid;

        RemoteItemInfo(Long itemId, String itemGuid, String itemParentGuid) {
            this.itemId = itemId;
            this.itemGuid = itemGuid;
            this.itemParentGuid = itemParentGuid;
        }
    }
}
