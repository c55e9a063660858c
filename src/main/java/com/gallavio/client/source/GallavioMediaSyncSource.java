package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.BandwidthSaverController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FeaturesHelper;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.client.controller.ServicesImportMonitor;
import com.gallavio.client.controller.TranscodedVersion;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.ItemMetadataRefresher;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.ItemUploadStatusManager;
import com.gallavio.client.engine.ItemsDeleteTask;
import com.gallavio.client.engine.SaveMetadataTask;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.TranscodingRelation;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.client.source.origin.OriginMetadataProvider;
import com.gallavio.client.transfer.download.PendingDownload;
import com.gallavio.client.transfer.download.PendingDownloadFactory;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.concurrent.TaskExecutor;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.FileSystemInfo;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiRemoteItemsAggressiveRetriever;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiResultError;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.MediaJSONObject;
import com.gallavio.sapisync.source.SapiSyncItem;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.NonBlockingSyncException;
import com.gallavio.sync.ResumableSource;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.sync.SyncItem;
import com.gallavio.sync.TwinDetectionSource;
import com.gallavio.sync.client.ChangesTracker;
import com.gallavio.sync.client.StorageLimit;
import com.gallavio.sync.client.StorageLimitException;
import com.gallavio.sync.client.TrackableSyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.rx.RxCursors;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Media sync source backed by the metadata table. During slow and refresh-from-server syncs, twins
 * and local ids are looked up in maps held in memory. After each sync it resolves parents, runs
 * pending item operations and refreshes the uploaded dates. Outgoing items are produced only by
 * getNextDeletedItem.
 */
public class GallavioMediaSyncSource extends TrackableSyncSource implements ItemMetadataRefresher, SapiSyncSource, ResumableSource, TwinDetectionSource {

    public static final String ITEM_STATUS_ASYNC_UPLOAD_FAILED = "F";
    public static final String ITEM_STATUS_ASYNC_UPLOAD_IN_PROGRESS = "A";
    public static final String ITEM_STATUS_COPYRIGHTED = "C";
    public static final String ITEM_STATUS_ILLICIT = "I";
    public static final String ITEM_STATUS_INFECTED = "X";
    public static final String ITEM_STATUS_NOT_YET_VALIDATED = "V";
    public static final String ITEM_STATUS_UPLOADED = "U";

    private static final String TAG_LOG = "GallavioMediaSyncSource";

    protected final MediaMetadata mediaMetadata;
    protected final Table metadata;
    protected final Table excludedMetadata;
    protected final Folders folders;

    private Vector mediaTypes;
    private List<String> pendingOrigins;

    private final OriginMetadataProvider originMetadataProvider;

    private final String thumbnailsDataDirectory;
    private final String tempDataDirectory;
    private Vector monitoredDirectories;
    private final String[] supportedExtensions;
    private final String sortOrder;

    /**
     *  MarkableIterator utility field
     */
    private int totalItemsCount = -1;

    /**
     * Snapshot of the local items directories, lazily built from the
     * monitored directories the first time it is needed.
     */
    private Vector localItemsDirs = null;

    /**
     * Both maps exist only between beginSync and endSync, and only for modes 201 and 205. null
     * means the lookups go to the metadata table.
     */
    private Map<String, TwinDetectionEntryValue> twinDetectionMap = null;
    private Map<String, String> tempMapping = null;

    /**
     * Local id and stored remote update date of a metadata row, keyed by its twin detection key.
     */
    private class TwinDetectionEntryValue {

        public Long luid;
        public Long remoteLastUpdate;

        public TwinDetectionEntryValue(Long luid, Long remoteLastUpdate) {
            this.luid = luid;
            this.remoteLastUpdate = remoteLastUpdate;
        }
    }

    /* Do not limit the item size. */
    public final static long NO_LIMIT_ON_ITEM_SIZE = 0;

    protected final Controller controller;
    protected final Customization customization;
    protected final Configuration configuration;
    protected final BandwidthSaverController bandwidthSaverController;
    protected TaskExecutor taskExecutor;
    private final ItemUploadStatusManager itemUploadStatusManager;
    private ServicesImportMonitor servicesImportMonitor;

    private final PendingDownloadRepository pendingDownloadRepository;


    public GallavioMediaSyncSource(SourceConfig      config,
                                   ChangesTracker changesTracker,
                                   String thumbnailsDataDirectory,
                                   String tempDataDirectory,
                                   Vector monitoredDirectories,
                                   Vector mediaTypes,
                                   String sortOrder,
                                   MediaMetadata mediaMetadata,
                                   Folders folders,
                                   OriginMetadataProvider originMetadataProvider,
                                   Controller controller) {
        super(config, changesTracker);

        this.configuration = controller.getConfiguration();
        this.mediaMetadata = mediaMetadata;
        this.mediaTypes = mediaTypes;
        this.sortOrder = sortOrder;
        // Computed once from the media types given at construction.
        this.supportedExtensions = buildSupportedExtensionsFromMediaTypes(mediaTypes);
        this.metadata = mediaMetadata.getMetadataTable();
        this.excludedMetadata = mediaMetadata.getExcludedMetadataTable();
        this.folders = folders;
        this.originMetadataProvider = originMetadataProvider;
        this.thumbnailsDataDirectory = thumbnailsDataDirectory;
        this.tempDataDirectory = tempDataDirectory;
        this.monitoredDirectories = monitoredDirectories;
        this.controller = controller;
        this.customization = controller.getCustomization();
        this.bandwidthSaverController = controller.getBandwidthSaverController();
        this.taskExecutor = controller.getNetworkTaskExecutor();
        this.itemUploadStatusManager = new ItemUploadStatusManager();
        this.servicesImportMonitor = controller.getServicesImportMonitor();
        this.pendingDownloadRepository = controller.getPendingDownloadRepository();
    }

    /**
     * Extensions are collected without duplicates, in the order they first appear. A null vector
     * gives an empty array.
     */
    private String[] buildSupportedExtensionsFromMediaTypes(Vector<String> mediaTypes) {
        Vector supportedExtensions = new Vector();
        if (mediaTypes != null) {
            Iterator<String> iter = mediaTypes.iterator();
            while(iter.hasNext()) {
                String mediaType = iter.next();
                String[] extensionsForMediaType = MediaTypePluginManager.getFileExtensions(mediaType);
                for (String ext : extensionsForMediaType) {
                    if (!supportedExtensions.contains(ext)) {
                        supportedExtensions.add(ext);
                    }
                }
            }
        }

        String[] ret = new String[supportedExtensions.size()];
        supportedExtensions.toArray(ret);
        return ret;
    }

    public final String getThumbnailsDataDirectory() {
        return this.thumbnailsDataDirectory;
    }

    public final String getTempDataDirectory() {
        return this.tempDataDirectory;
    }

    /**
     * Set the monitored directories for the sync source
     * @param monitoredDirectories
     */
    public void setMonitoredDirectories(Vector monitoredDirectories) {
        this.monitoredDirectories = monitoredDirectories;
    }

    /**
     * Return the list of monitored directories for the sync source
     * @return
     */
    public Vector getMonitoredDirectories() {
        return this.monitoredDirectories;
    }

    @Override
    public List<String> getPendingOrigins() {
        return pendingOrigins;
    }

    @Override
    public void setPendingOrigins(List<String> pendingOrigins) {
        this.pendingOrigins = pendingOrigins;
    }

    @Override
    public SapiRemoteItemsRetriever createSapiRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler) {
        return new MediaRemoteItemsRetriever(
                sapiSyncHandler,
                getMediaTypes(),
                getSupportedOrigins(),
                getPendingOrigins(),
                sortOrder,
                controller.getExternalServices(),
                servicesImportMonitor);
    }

    /**
     * Create the aggressive remote item retriever.
     *
     * @param sapiSyncHandler
     * @param mediaType
     * @return
     */
    private SapiRemoteItemsRetriever createAggressiveSapiRemoteItemsRetriever(SapiSyncHandler sapiSyncHandler, String mediaType) {
        String mediaTypeMultiple = MediaTypePluginManager.getMediaTypeMultiple(mediaType);
        return new SapiRemoteItemsAggressiveRetriever(sapiSyncHandler, mediaType, mediaTypeMultiple);
    }

    private Vector<String> getMediaTypes() {
        return mediaTypes;
    }

    @Override
    public Vector<String> getSupportedOrigins() {
        Vector<String> supportedOrigins = new Vector<>();
        // "omh" is always first; provider origins follow, and a new vector is built on every call.
        supportedOrigins.add("omh");
        if (originMetadataProvider != null) {
            supportedOrigins.addAll(originMetadataProvider.getSupportedOrigins());
        }
        return supportedOrigins;
    }

    /**
     * MarkableIterator implementation that allows to keep track
     * of the number of elements
     *
     * @return int elements that will be returned by subsequent calls to
     *             getNextItem.
     * @throws SyncException
     */
    @Override
    public int getAllItemsCount() throws SyncException {
        // -1 until getAllItemsKeys has run; afterwards it is the number of keys that call
        // returned.
        return totalItemsCount;
    }

    /**
     * MarkableIterator implementation that allows to keep
     * track of the number of element and it reset the counter
     * @return all items keys
     * @throws SyncException
     */
    @Override
    public Enumeration getAllItemsKeys() throws SyncException {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "getAllItemsKeys");
        }
        // The count restarts on every call. After an exception it holds only the rows read before
        // the failure.
        totalItemsCount = 0;
        Vector longElements = new Vector();
        QueryResult queryResult = null;

        try {
            // Open metadata table
            metadata.open();

            // Get all items id from the table metadata
            QueryFilter filter = new QueryFilter();

            filter.setProjection(new String[]{"id"});

            int columnIndex = metadata.getColIndexOrThrow("id");
            queryResult = metadata.query(filter);

            // Add all elements to the vector
            String key;
            while (queryResult.hasMoreElements()) {
                // Keys are the numeric row ids as decimal strings.
                key = String.valueOf(queryResult.nextElement().getLongField(columnIndex));
                longElements.addElement(key);
                totalItemsCount++;
            }
        } catch (Exception ex) {
            // Log the exception ad raise a sync exception
            Log.error(TAG_LOG, "Cannot get all items from table", ex);
            throw new SyncException(10, "Cannot get items from metadata table");
        } finally {
            // Close table in any case
            if(queryResult != null) {
                try {
                    queryResult.close();
                } catch (Exception ex){
                }
            }
            try {
                metadata.close();
            } catch (Exception ex){
            }
        }

        return longElements.elements();

    }

    /**
     * Best practice call back implements. This allows to make any operation
     * before the start of the sync for this media source.
     * The method is invoked after start of sync onto the connection but
     * before send any sync commands to the server.
     *
     * @param syncMode the sync mode
     * @param resumed a boolean indicating if the sync is being resumed
     * @throws SyncException
     */
    @Override
    public void beginSync(int syncMode, boolean resumed) throws SyncException {
        //
        // Make sure the thumbnails directory is there. If it isn't, create it
        // and force a full refresh (slow sync). If it isn't possible to create
        // the directory log an error without blocking the synchronization.
        //
        try {
            FileAdapter thumbnailsDir = new FileAdapter(thumbnailsDataDirectory);
            if (!thumbnailsDir.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Missing thumbnails directory, create it and force a full sync");
                }
                // The anchor and the metadata reset below both happen before super.beginSync is
                // called, and only when the directory was missing.
                thumbnailsDir.mkdirs();
                // Reset the anchor and the metadata to force a slow sync
                getConfig().getSyncAnchor().reset();
                try {
                    // The table is opened only for the reset and is closed even if the reset
                    // throws.
                    metadata.open();
                    metadata.reset();
                } finally {
                    try {
                        metadata.close();
                    } catch (IOException ioe) {
                    }
                }
            }
            // Any failure in this block is logged and does not stop the sync.
            thumbnailsDir.close();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot create thumbnails directory: " + thumbnailsDataDirectory, e);
        }

        //
        // Make sure the temporary directory is there. If it isn't, create it
        // and log an error if it isn't possible to create it. But don't
        // block the synchronization.
        //
        try {
            FileAdapter tempDir = new FileAdapter(tempDataDirectory);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            tempDir.close();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot create temporary directory to sync: " + tempDataDirectory, e);
        }

        super.beginSync(syncMode, resumed);
        // Slow sync (201) and refresh from server (205) use the twin detection map
        if (syncMode == 201 || syncMode == 205) {
            twinDetectionMap = buildTwinDetectionMap();
        } else {
            // In every other mode both maps are cleared, so findTwin and getItemLuid query the
            // metadata table.
            twinDetectionMap = null;
            tempMapping = null;
        }
    }


    /**
     * Best practice call back implements. This allows to make any operation
     * after the end of the sync for this media source.
     * @throws SyncException
     */
    @Override
    public void endSync() throws SyncException {
        super.endSync();
        // The maps are dropped first, so every later lookup in this sync reads the metadata table.
        if (twinDetectionMap != null) {
            twinDetectionMap.clear();
            twinDetectionMap = null;
        }
        if (tempMapping != null) {
            tempMapping.clear();
            tempMapping = null;
        }

        // Unknown parents are resolved first, then pending operations run, then the uploaded field
        // is refreshed. A cancellation raised at the start of performPendingOperations ends
        // endSync before the uploaded refresh.
        resolveUnknownParents();

        // Perform pending operations for all items
        performPendingOperations();

        // Perform uploaded field refresh
        performUploadedFieldRefresh();
    }

    private void resolveUnknownParents() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resolveUnknownParents");
        }

        // Parents are looked up by the "id" and "folder" columns, using a new remote retriever.
        ParentResolver parentResolver = new ParentResolver(folders);
        ParentResolver.ResolverInfo resolverInfo = new ParentResolver.ResolverInfo("id", "folder", createSapiRemoteItemsRetriever(createSapiSyncHandler()));
        parentResolver.resolveUnknownParentsForChildren(mediaMetadata, resolverInfo);
    }

    private Map<String, TwinDetectionEntryValue> buildTwinDetectionMap() {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "buildTwinDetectionMap");
        }
        Map<String, TwinDetectionEntryValue> twinDetectionMap = new HashMap<String, TwinDetectionEntryValue>();
        // tempMapping is assigned before the query runs. If building fails below, it stays
        // non-null with only the rows read so far, and getItemLuid keeps using it until endSync or
        // the next beginSync.
        tempMapping = new HashMap<String, String>();


        QueryResult queryResult = null;
        try {
            // Open metadata table
            metadata.open();

            QueryFilter filter = new QueryFilter();

            //get a projection with only the required columns
            filter.setProjection(new String[] { "id", "name", "size", "remote_last_update", "guid"});


            queryResult = metadata.query(filter);

            while (queryResult.hasMoreElements()) {
                Tuple t = queryResult.nextElement();
                String name = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("name"));
                Long size = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("size"));
                Long remoteLastUpdate = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("remote_last_update"));
                String guid = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("guid"));
                
                // The parts are joined without a separator and null parts are skipped. For
                // example, "a.jpg", 120 and "G1" give "a.jpg120G1", and a row without a guid gives
                // "a.jpg120".
                String key = createTwinDetectionEntryKey(name, size, guid);
                TwinDetectionEntryValue value = createTwinDetectionEntryValue((Long)t.getKey(), remoteLastUpdate);
                // Rows that produce the same key overwrite each other, so the last row read wins.
                twinDetectionMap.put(key, value);

                // The map goes from guid to local id as a decimal string. Rows with no guid all
                // share the null key, and the last one wins.
                tempMapping.put(guid, String.valueOf((Object) t.getKey()));
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot build twin detection map", e);
            // A null map makes findTwin fall back to one table query per incoming item.
            return null;
        } finally {
            if (queryResult != null) {
                try {
                    queryResult.close();
                } catch (Exception ex) {
                }
            }
            try {
                metadata.close();
            } catch (Exception ex) {
            }
        }
        return twinDetectionMap;
    }

    private String createTwinDetectionEntryKey(String name, Long size, String guid) {
        StringBuffer sb = new StringBuffer();
        if (name != null) {
            sb.append(name);
        }
        if (size != null) {
            sb.append(size);
        }
        if (guid != null) {
            sb.append(guid);
        }
        return sb.toString();
    }

    private TwinDetectionEntryValue createTwinDetectionEntryValue(Long luid, Long remoteLastUpdate) {
        return new TwinDetectionEntryValue(luid, remoteLastUpdate);
    }

    /**
     * The new items to add are passed to this method the source will add all
     * the items to the internal storage on one shot.
     *
     * @param items the list of new items to add to the internal storage
     * @throws SyncException
     */
    @Override
    public void applyChanges(Vector<SyncItem> items) throws SyncException {
        Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>();
        Vector<Table.BulkOperation> opsExcluded = new Vector<Table.BulkOperation>();
        Vector<SyncItem> opItems = new Vector<SyncItem>();
        SyncItem item;
        try {
            metadata.open();
            excludedMetadata.open();
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                item = (SyncItem) e.nextElement();
                int syncItemStatus = -1;

                // Stop if the sync has been cancelled
                cancelIfNeeded();

                try {
                    if (item.getState() == 'N') {
                        createAddOperation(item, ops);
                    } else if (item.getState() == 'U') {
                        createUpdateOperation(item, ops);
                    } else {
                        createDeleteOperation(item, ops, opsExcluded);
                    }
                } catch (NonBlockingSyncException nbe) {
                    // Error 419 marks the item as conflicting and stops applying changes
                    if (nbe.getCode() == 419) {
                        item.setSyncStatus(4);
                        // Rethrowing leaves the loop and is not caught by the IOException handler
                        // below. No bulk operation of this batch is applied, but the finally block
                        // still closes both tables.
                        throw nbe;
                    }
                    Log.error(TAG_LOG, "Non blocking exception while applying change", nbe);
                } catch (Exception ex) {
                    // Mark the item as failed without blocking the sync
                    Log.error(TAG_LOG, "Non blocking exception while applying change", ex);
                    syncItemStatus = 1;
                }

                // Items that raised nothing keep -1 here. The items that get a bulk operation are
                // set to 0 after the bulk step.
                if (ops.size() > opItems.size()) {
                    opItems.addElement(item);
                }
                item.setSyncStatus(syncItemStatus);
            }
            // Perform all excluded operations first
            try {
                excludedMetadata.bulkOperations(opsExcluded);
            } catch(Exception ee) {
                // A failure on the excluded table is only logged. The metadata operations are
                // still applied afterwards.
                Log.error(TAG_LOG, "Failed to apply operations on excluded metadata", ee);
            }
            // Then perform operations on metadata
            Vector<Table.BulkOperation> failed = ops;
            try {
                metadata.bulkOperations(ops);
                failed = new Vector<Table.BulkOperation>();
            } catch(Table.BulkOperationException ee) {
                Log.error(TAG_LOG, "Failed to apply operations", ee);
                failed = ee.getFailedOperations();
            } catch(Exception ee) {
                Log.error(TAG_LOG, "Failed to apply operations", ee);
            } finally {
            	// This block runs even when the bulk update failed. The i-th operation is paired
            	// with the item that produced it.
            	ArrayList<SyncItem> syncItems = new ArrayList<SyncItem>();
                for (int i=0; i<ops.size(); i++) {
                    Table.BulkOperation op = ops.elementAt(i);
                    SyncItem syncItem = opItems.elementAt(i);
                    Tuple tuple = op.getTuple();
                    // Operations the table could not apply keep the status set in the loop.
                    if (failed.contains(op)) {
                        continue;
                    }

                    if (syncItem.getState() == 'N') {
                        // New items take the key generated for their row, so that itemsReceived
                        // and the tracker address the stored row.
                        syncItem.setKey(tuple.getKey().toString());
                    }
                    // Assume the operation was performed successfully.
                    syncItem.setSyncStatus(0);
                    syncItems.add(syncItem);
                }
                // Only items that were given an operation are handed on; the others keep the
                // status set in the loop.
                itemsReceived(syncItems);
            }
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Cannot access metadata table", ioe);
        } finally {
            try {
                metadata.close();
            } catch (Exception ex) {
            }
            try {
                excludedMetadata.close();
            } catch (Exception ex) {
            }
        }
    }

    protected void itemsReceived(ArrayList<SyncItem> syncItems) {
        if(Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "itemsReceived");
        }

        // Origin metadata is written for every item, whatever its sync status. Only the loop below
        // skips items whose status is not 0.
        updateOriginMetadata(syncItems);

        NonBlockingSyncException deferredException = null;
        for (SyncItem syncItem : syncItems) {
            // Items that failed earlier in this sync are not renamed or downloaded.
            if (syncItem.getSyncStatus() != 0) {
                continue;
            }
            Tuple tuple = retrieveItemTuple(syncItem);
            if (tuple == null) {
                Log.error(TAG_LOG, "Cannot find received item: " + syncItem.getKey());
                continue;
            }
            try {
                if (syncItem.getState() == 'U') {
                    handleUpdatedItem(tuple, syncItem);
                }
            } catch (NonBlockingSyncException e) {
                deferredException = e;
            }
        }

        // Every item is processed before anything is thrown. If several items fail, only the last
        // exception reaches the caller.
        if (deferredException != null) {
            throw deferredException;
        }
    }

    private void updateOriginMetadata(ArrayList<SyncItem> syncItems) {
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Updating origin metadata for received items");
        }

        if (originMetadataProvider == null) {
            // No origin metadata to be used when OriginMetadataProvider was not provided
            return;
        }

        // Accumulate the origin related operations and apply them all at once.
        Map<OriginMetadata, Vector<Table.BulkOperation>> pendingOriginTableOperations = new HashMap<>();

        for (SyncItem syncItem : syncItems) {
            // The key must be the numeric local id. A non-numeric key makes Long.valueOf throw and
            // stops the whole origin update.
            Long itemId = Long.valueOf(syncItem.getKey());
            if (syncItem.getState() == 'N') {
                // Add new origin metadata entry
                MediaJSONObject mediaJSONObject = ((MediaSyncItem)syncItem).getMediaJSONObject();
                MediaJSONObject.JSONOrigin originJSON = mediaJSONObject.getJsonOrigin();
                if (originJSON != null) {
                    OriginMetadata originMetadata = originMetadataProvider.getMetadataOrigin(mediaJSONObject.getOrigin());
                    if (originMetadata != null) {
                        Table originTable = originMetadata.getTable();
                        Tuple tuple = originTable.createNewRow();
                        originMetadata.fillTupleWithJSONOrigin(tuple, originJSON, itemId);
                        Table.BulkOperation operation = originTable.new BulkOperation(Table.BulkOperation.INSERT, tuple);
                        putPendingOriginOperation(operation, originMetadata, pendingOriginTableOperations);
                    }
                }
            } else if (syncItem.getState() == 'U') {
                // Update origin metadata entry
                MediaJSONObject mediaJSONObject = ((MediaSyncItem)syncItem).getMediaJSONObject();
                MediaJSONObject.JSONOrigin originJSON = mediaJSONObject.getJsonOrigin();
                if (originJSON != null) {
                    OriginMetadata originMetadata = originMetadataProvider.getMetadataOrigin(mediaJSONObject.getOrigin());
                    if (originMetadata != null) {
                        // An update only changes an origin row that already exists. If no row is
                        // stored for the item, nothing is inserted.
                        Tuple tuple = originMetadata.getItemWithMetadataId(itemId);
                        if (tuple != null) {
                            originMetadata.fillTupleWithJSONOrigin(tuple, originJSON, itemId);
                            Table originTable = originMetadata.getTable();
                            Table.BulkOperation op = originTable.new BulkOperation(Table.BulkOperation.UPDATE, tuple);
                            putPendingOriginOperation(op, originMetadata, pendingOriginTableOperations);
                        }
                    }
                }
            } else {
                // Delete origin metadata entry
                OriginMetadata originMetadata = originMetadataProvider.getMetadataOriginForItem(itemId);
                if (originMetadata != null) {
                    Tuple tuple = originMetadata.getItemWithMetadataId(itemId);
                    if (tuple != null) {
                        Table originTable = originMetadata.getTable();
                        Table.BulkOperation operation = originTable.new BulkOperation(Table.BulkOperation.DELETE, tuple.getKey());
                        putPendingOriginOperation(operation, originMetadata, pendingOriginTableOperations);
                    }
                }
            }
        }

        // Apply all operations
        // Note that we may have to iterate over more than one table, so we need to get them from
        // the pending operations map
        for (OriginMetadata pendingOrigin : pendingOriginTableOperations.keySet()) {
            // Apply all received items operations
            try {
                // Each origin table is opened once and gets all of its operations in one bulk
                // call. A failure on one table is logged and does not stop the other tables. The
                // tables are visited in no fixed order.
                pendingOrigin.getTable().open();
                pendingOrigin.getTable().bulkOperations(pendingOriginTableOperations.get(pendingOrigin));
            } catch (Exception ee) {
                Log.error(TAG_LOG, "Failed to update origin metadata table", ee);
            } finally {
                try {
                    pendingOrigin.getTable().close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Accumulates all origin related operations so they can be performed together.
     */
    private void putPendingOriginOperation(Table.BulkOperation operation, OriginMetadata originMetadata, Map<OriginMetadata, Vector<Table.BulkOperation>> pendingOriginTableOperations) {
        // The list for an origin is created on first use, so the map holds only origins that have
        // at least one operation.
        if (!pendingOriginTableOperations.containsKey(originMetadata)) {
            pendingOriginTableOperations.put(originMetadata, new Vector<Table.BulkOperation>());
        }
        pendingOriginTableOperations.get(originMetadata).add(operation);
    }

    /**
     * Let the match checker look for a match between an inserted item and an already
     * existing item. The first match is returned and null is returned if no match has
     * been found. The key of the returned item is the item twin key.
     *
     * @param clientNewItem the new item received from server not yet matched
     * @throws SyncException
     */
    @Override
    public SyncItem findTwin(SyncItem clientNewItem) {
        if (twinDetectionMap != null) {
            return findTwinFromMap(clientNewItem, twinDetectionMap);
        } else {
            return findTwinFromMetadataTable(clientNewItem);
        }
    }

    private SyncItem findTwinFromMap(SyncItem clientNewItem, Map<String, TwinDetectionEntryValue> map) {
        MediaJSONObject jsonItem = ((MediaSyncItem)clientNewItem).getMediaJSONObject();
        // The key is rebuilt from the remote name, size and id so it matches what
        // buildTwinDetectionMap stored from the name, size and guid columns. A local row that has
        // no guid yet is stored as, for example, "a.jpg120", while the remote item yields
        // "a.jpg120G1". Such a row is therefore found only by the table lookup, never through this
        // map. getSize() must be non-null, because it is unboxed here.
        String key = createTwinDetectionEntryKey(jsonItem.getName(), jsonItem.getSize().longValue(), jsonItem.getId());
        TwinDetectionEntryValue value = map.get(key);
        if (value != null) {
            Long remoteLastUpdatedate = value.remoteLastUpdate;
            Long luid = value.luid;
            // A row that has never recorded a remote update (null, zero or negative) is accepted
            // as a twin on the key alone. Otherwise the server's last modified date has to match
            // it exactly.
            if (remoteLastUpdatedate == null || remoteLastUpdatedate <= 0) {
                clientNewItem.setKey(luid.toString());
                return clientNewItem;
            }
            long itemLastModifiedDate = jsonItem.getLastModifiedDate();
            // The Long is unboxed, so == compares values. For example, 1500 equals 1500 even when
            // the two are different Long objects.
            if (remoteLastUpdatedate == itemLastModifiedDate) {
                clientNewItem.setKey(luid.toString());
                return clientNewItem;
            }
        }
        return null;
    }

    private SyncItem findTwinFromMetadataTable(SyncItem clientNewItem) {
        MediaJSONObject jsonObject = ((MediaSyncItem)clientNewItem).getMediaJSONObject();
        String name = jsonObject.getName();
        long size =  jsonObject.getSize();
        long lastModifiedDate = jsonObject.getLastModifiedDate();

        QueryResult qr = null;
        try {
            //
            // The conditions to consider items twins are:
            //   - same name
            //   - same size
            //   - same guid, if the local item already has one
            //   - same last modification date, if the remote one is known
            //
            metadata.open();
            QueryFilter f = metadata.createQueryFilter();
            // Only the first row with the same name and size is examined. If that row is rejected
            // by the guid or date check, other rows with the same name and size are not tried.
            f.addValueFilter(metadata.getColIndexOrThrow("name"), true, 0, name);
            f.addValueFilter(metadata.getColIndexOrThrow("size"), true, 0, size);
            f.setProjection(new String[] { "id", "name", "size", "remote_last_update", "guid" });
            qr = metadata.query(f);

            if (qr != null && qr.hasMoreElements()) {

                Tuple t = qr.nextElement();
                Long id = t.getLongField(t.getColIndexOrThrow("id"));
                Long remoteLastUpdate = t.getLongFieldOrNullIfUndefined(t.getColIndexOrThrow("remote_last_update"));
                String localGuid = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("guid"));
                String remoteGuid = jsonObject.getId();

                // If we have already a GUID stored on the client we can consider the twin only if the GUIDs are equal
                if (!StringUtil.isNotNullNorEmpty(localGuid) || localGuid.equals(remoteGuid)) {

                    // If we have already done an upsync we can consider the twin only if the last modification date is still the same
                    if (remoteLastUpdate == null || remoteLastUpdate <= 0) {
                        clientNewItem.setKey(id.toString());
                        return clientNewItem;
                    } else {

                        // remoteLastUpdate is unboxed here, so this compares the numeric dates.
                        if (remoteLastUpdate == lastModifiedDate) {
                            clientNewItem.setKey(id.toString());
                            return clientNewItem;
                        }
                    }
                }
            }

        } catch(IOException e) {
            Log.error(TAG_LOG, "Cannot check for twins", e);
        } finally {
            if(qr != null) {
                qr.close();
            }
            try {
                metadata.close();
            } catch(IOException e) {}
        }
        return null;
    }

    /**
     * Creates a sync item to solve a conflict.
     *
     * @param key the key, not null
     * @param title the title, not null
     * @param state the state
     * @param parent the parent, null if none
     * @param jsonObject the data
     * @return the SapiSyncItem
     * @throws JSONException in case of error
     */
    @Override
    public SapiSyncItem createSyncItem(String key, String title, char state, String parent, JSONObject jsonObject, String serverUrl) throws JSONException {
        return new MediaSyncItem(key, title, state, parent, jsonObject, serverUrl);
    }

    /**
     * Compose the absolute path of the preview file given the item id.
     * @param id the media item id
     */
    public String composePreviewFullName(String id) {
        return composeFileFullName(composePreviewFileName(id), getThumbnailsDataDirectory());
    }

    /**
     * Compose the preview file name given the item id and the version.
     * @param id the media item id
     */
    public String composePreviewFileName(String id) {
        StringBuffer tmp = new StringBuffer();
        // For example, id "42" gives "thumb_preview_42_v10.jpg".
        tmp.append("thumb_preview");
        tmp.append("_").append(id);
        // The version suffix is part of every stored file name. Changing it makes files written
        // under the old suffix unreachable through these methods.
        tmp.append("_v").append("10");
        tmp.append(".jpg");
        return tmp.toString();
    }

    /**
     * Compose the absolute path of the thumbnail file given the item id.
     * @param id the media item id
     */
    public String composeThumbnailFullName(String id) {
        return composeFileFullName(composeThumbnailFileName(id), getThumbnailsDataDirectory());
    }

    /**
     * Compose the thumbnail file name given the item id and the version.
     * @param id the item id
     */
    public String composeThumbnailFileName(String id) {
        StringBuffer tmp = new StringBuffer();
        // For example, id "42" gives "thumb_small_42_v10", without an extension.
        tmp.append("thumb_small");
        tmp.append("_").append(id);
        tmp.append("_v").append("10");
        return tmp.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getThumbnailPathForItem(Tuple item) {
        return composeThumbnailFullName(item.getKey().toString());
    }

    @Override
    public String getPreviewPathForItem(Tuple item) {
        return composePreviewFullName(item.getKey().toString());
    }

    /**
     * Check if there is a file in the locally available items, matching
     * the passed item. If such a file exist set some metadata in order to
     * mark the item as local.
     * @param newItem
     */
    private void setLocalItemInfo(Tuple newItem, MediaSyncItem newMediaItem) {

        //
        // Lazy create the vector of local items directories from the
        // existing monitored directories
        //
        if (localItemsDirs == null) {
            // This list is built only once, from the monitored directories as they are at first
            // use. Later calls to setMonitoredDirectories do not change it.
            localItemsDirs = new Vector();

            if (monitoredDirectories != null) {
                for (int i = 0; i < monitoredDirectories.size(); ++i) {
                    try {
                        String s = (String) monitoredDirectories.get(i);
                        FileAdapter f = new FileAdapter(s);
                        // Directories that do not exist at that moment are left out for the rest
                        // of the object's life. Duplicate paths are kept once.
                        if (f.exists()) {
                            if (!localItemsDirs.contains(s)) {
                                localItemsDirs.addElement(s);
                            }
                        }
                    } catch (IOException ioe) {
                        Log.error(TAG_LOG, "Cannot enumerate media gallery subdirectories", ioe);
                    }
                }
            }
        }

        //
        // Get name and size of the item we're going to check
        //
        MediaJSONObject jsonMediaItem = newMediaItem.getMediaJSONObject();
        String name = jsonMediaItem.getName();
        long size = jsonMediaItem.getSize();

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Checking the file with the name " + name + " and the size: " + size);
        }

        // The name is joined onto directory paths below. Rejecting names with a directory part
        // keeps the joined path inside each monitored directory.
        if (StringUtil.isNullOrEmpty(name) || !isPlainFileName(name)) {
            // The item doesn't have a valid name
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Item name is not valid, giving up");
            }
            return;
        }

        //
        // Go through the monitored directories and see if there is a file
        // which matches the newItem. The last directory which matches is
        // moved to the top of the stack so that next time if we find a file
        // again we look into that directory first.
        //
        for (int i=0; i < localItemsDirs.size(); ++i) {
            try {
                String localDir = (String)localItemsDirs.elementAt(i);
                String localFileName = composeFileFullName(name, localDir);

                FileAdapter f = new FileAdapter(localFileName);
                if (!f.isDirectory() && f.exists()) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Received an item which has local item with the same name " + localFileName);
                    }

                    // A file with the same name but a different size is not a match, and the
                    // search continues in the next directory.
                    if (f.getSize() == size) {
                        if (Log.isLoggable(Log.INFO)) {
                            Log.info(TAG_LOG, "Received an item which is locally available " + localFileName);
                        }

                        newItem.setField(newItem.getColIndexOrThrow("item_path"), "file://" + localFileName);

                        File nativeFolder = new File(localFileName);
                        // For example, "/sdcard/DCIM/a.jpg" yields the folder name "DCIM".
                        newItem.setField(newItem.getColIndexOrThrow("native_folder_name"), nativeFolder.getParentFile().getName());

                        // The file is already on disk, so the item is not marked as needing a
                        // binary download.
                        newItem.setField(newItem.getColIndexOrThrow("item_remote_dirty"), Long.valueOf(0));

                        if (i != 0) {
                            //
                            // Move the matching directory on the top so next time
                            // it'll get used first.
                            //
                            localItemsDirs.removeElementAt(i);
                            localItemsDirs.insertElementAt(localDir, 0);
                        }
                        // Stop looking further if a file has really been found.
                        return;
                    }
                }

            } catch (Exception ioe) {
                // Unable to locate a local item with that name. We ignore it
                // in this case
                Log.info(TAG_LOG, "Cannot check if a local item is present. " +
                "Ignore local item in case it exists.", ioe);
            }

        }

        // If a local item was not found we check whether the item was excluded
        // and in that case we retrieve information about that item
        QueryResult exItems = null;

        try {
            // The excluded table is queried without being opened here. Callers such as
            // applyChanges open it beforehand.
            QueryFilter filter = excludedMetadata.createQueryFilter();
            filter.addValueFilter(excludedMetadata.getColIndexOrThrow("name"), true, 6, name);
            filter.addValueFilter(excludedMetadata.getColIndexOrThrow("size"), true, 0, size);

            //get a projection with only the required columns used for binary purposes of excluded items
            filter.setProjection(new String[] { "id", "name", "size",
                                                "item_path", "native_folder_name", "last_modified", "item_remote_dirty" });

            exItems = excludedMetadata.query(filter);

            if (exItems != null && exItems.getCount() > 0) {
                // Only the first matching excluded row is used. It is removed so that it is not
                // reused for another incoming item.
                Tuple t = exItems.nextElement();

                if (t != null) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "Received an item which has local item with the same name " +
                                       t.getStringField(t.getColIndexOrThrow("item_path")));
                    }

                    newItem.setField(newItem.getColIndexOrThrow("item_path"),
                                     t.getStringField(t.getColIndexOrThrow("item_path")));

                    newItem.setField(newItem.getColIndexOrThrow("native_folder_name"),
                                     t.getStringField(t.getColIndexOrThrow("native_folder_name")));

                    newItem.setField(newItem.getColIndexOrThrow("last_modified"),
                                     t.getLongField(t.getColIndexOrThrow("last_modified")));

                    newItem.setField(newItem.getColIndexOrThrow("item_remote_dirty"),
                                     t.getLongField(t.getColIndexOrThrow("item_remote_dirty")));

                    //
                    // Delete the item from the excluded table
                    //
                    excludedMetadata.delete(t.getKey());
                }
            }
        } catch (Throwable e) {
            // Any Throwable is logged and the new row keeps the values set by the filler.
            Log.error(TAG_LOG, "Unable to get excluded pictures", e);
        } finally {
            if (exItems != null)
                exItems.close();
        }
    }

    /**
     * Create an add operation for the passed item
     * @param newItem the item to add
     * @param ops the operation vector where to add the new operation
     */
    private void createAddOperation(SyncItem newItem, Vector<Table.BulkOperation> ops) {

        MediaSyncItem newMediaItem = (MediaSyncItem)newItem;
        final Tuple newTuple = metadata.createNewRow();
        MediaTypePluginManager.createTupleFiller(newMediaItem.getMediaJSONObject().getMediaType(), folders, controller.getMediaUtils())
                .populateTupleWithMetadata(newTuple, null, newMediaItem);

        // This runs after the filler, so locally found paths override the path fields the filler
        // set.
        setLocalItemInfo(newTuple, newMediaItem);
        ops.addElement(metadata.new BulkOperation(Table.BulkOperation.INSERT, newTuple));
    }

    /**
     * Create an update operation for the passed item
     * @param updatedItem the item to update
     * @param ops the operation vector where to add the new operation
     */
    private void createUpdateOperation(SyncItem updatedItem, Vector<Table.BulkOperation> ops) {

        MediaSyncItem updatedMediaItem = (MediaSyncItem)updatedItem;
        try {
            // A non-numeric key is logged and no operation is added for the item.
            Long key = Long.parseLong(updatedItem.getKey());
            Tuple updatedTuple = metadata.createNewRow(key);

            MediaTypePluginManager.createTupleFiller(updatedMediaItem.getMediaJSONObject().getMediaType(), folders, controller.getMediaUtils())
                    .populateTupleWithMetadata(updatedTuple, MediaMetadataUtils.retrieveItemTuple(key, metadata), updatedMediaItem);

            ops.addElement(metadata.new BulkOperation(Table.BulkOperation.UPDATE, updatedTuple));
        } catch (NumberFormatException ex) {
            Log.error(TAG_LOG, "Invalid format for item key: " + updatedItem.getKey(), ex);
        }
    }

    private void createDeleteOperation(SyncItem deletedItem, Vector<Table.BulkOperation> ops, Vector<Table.BulkOperation> opsExcluded) {
        try {

            Long remoteId = Long.parseLong(deletedItem.getKey());
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(remoteId, metadata);
            // A key with no stored row adds no operation.
            if (tuple != null) {
                MediaMetadataUtils.removeFromDigitalLife(tuple, metadata, excludedMetadata, ops, opsExcluded);
            }
        } catch (NumberFormatException ex) {
            Log.error(TAG_LOG, "Invalid format for item key: " + deletedItem.getKey(), ex);
        }
    }

    @Override
    protected int addItem(SyncItem newItem) throws SyncException {
        try {
            MediaSyncItem newMediaItem = (MediaSyncItem)newItem;
            Tuple newTuple = metadata.createNewRow();

            MediaTypePluginManager.createTupleFiller(newMediaItem.getMediaJSONObject().getMediaType(), folders, controller.getMediaUtils())
                    .populateTupleWithMetadata(newTuple, null, newMediaItem);

            // Unlike applyChanges, a single item is inserted immediately, so its generated key is
            // available on the next line.
            metadata.insert(newTuple);
            newItem.setKey(newTuple.getKey().toString());
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot update metadata table", ex);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }

        // Handle additional actions for new items
        ArrayList<SyncItem> syncItems = new ArrayList<SyncItem>();
        syncItems.add(0, newItem);
        // The item must already carry the new key, because itemsReceived parses it as the row id.
        itemsReceived(syncItems);

        //
        // Notify the tracker about this change so that this new item will not be
        // reported as new when we do the upsync.
        //
        return updateTracker(newItem);
    }



    /**
     * updateItem
     * @param updatedItem SyncItem
     * @throws SyncException
     */
    @Override
    protected int updateItem(SyncItem updatedItem) throws SyncException {
        return updateItem(updatedItem, true);
    }


    /**
     * updateItem
     * @param updatedItem SyncItem
     * @param notifyChanges boolean
     * @throws SyncException
     */
    protected int updateItem(SyncItem updatedItem, boolean notifyChanges) throws SyncException {
        try {
            MediaSyncItem updatedMediaItem = (MediaSyncItem)updatedItem;
            Long key = Long.parseLong(updatedItem.getKey());
            Tuple updatedTuple = metadata.createNewRow(key);
            MediaTypePluginManager.createTupleFiller(updatedMediaItem.getMediaJSONObject().getMediaType(), folders, controller.getMediaUtils())
                    .populateTupleWithMetadata(updatedTuple, MediaMetadataUtils.retrieveItemTuple(key, metadata), updatedMediaItem);

            // notifyChanges is passed on so that refreshes can update the row without notifying
            // listeners.
            metadata.update(updatedTuple, notifyChanges);
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot update metadata table", ex);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }

        // Handle additional actions for updated items
        ArrayList<SyncItem> syncItems = new ArrayList<SyncItem>();
        syncItems.add(0, updatedItem);
        itemsReceived(syncItems);

        //
        // Notify the tracker about this change so that this new item will not be
        // reported as new when we do the upsync.
        //
        return updateTracker(updatedItem);
    }

    /*
     * Updates transcoded temporary fields
     */
    protected TranscodedVersion updateRemoteTemporaryInfo(SyncItem updatedItem) throws SyncException {
        TranscodedVersion tv = TranscodedVersion.N_A;
        QueryResult result = null;
        try {
            MediaSyncItem updatedMediaItem = (MediaSyncItem)updatedItem;
            Long key = Long.parseLong(updatedItem.getKey());
            try {
                metadata.open();
                QueryFilter filter = metadata.createQueryFilter(key);
                result = metadata.query(filter);
                Tuple oldTuple = null;
                // When no row exists for the key, the filler receives a null old tuple.
                if (result.hasMoreElements()) {
                    oldTuple = result.nextElement();
                }
                Tuple updatedTuple = metadata.createNewRow(key);
                tv = MediaTypePluginManager.createTupleFiller(updatedMediaItem.getMediaJSONObject().getMediaType(), folders, controller.getMediaUtils())
                        .populateTupleTemporaryInfoWithMetadata(updatedTuple, oldTuple, updatedMediaItem);
                metadata.update(updatedTuple);
            } finally {
                try {
                    metadata.close();
                } catch (IOException e) {
                }
                try {
                    result.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot update metadata table", ex);
            throw new NonBlockingSyncException(10, "Cannot update metadata table");
        }
        return tv;
    }

    /**
     * Tells whether the given name denotes a single file inside a directory,
     * without any directory component.
     */
    private boolean isPlainFileName(String name) {
        // Null, empty, "." and ".." are refused. "." and ".." would name a directory rather than a
        // file.
        if (StringUtil.isNullOrEmpty(name) || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        // Both '/' and the platform separator are refused, because either one would add a
        // directory level when the name is joined to a path.
        return name.indexOf('/') < 0 && name.indexOf(FileAdapter.getFileSeparator()) < 0;
    }

    /**
     * Compose the absolute path of a file given its name and its directory.
     * @param name the file name of the item
     * @param dir the directory
     */
    public String composeFileFullName(String name, String dir) {
        StringBuffer fileStrBuff = new StringBuffer();

        fileStrBuff.append(dir);

        // A separator is added only when missing. For example, "/sdcard/DCIM" and "a.jpg" give
        // "/sdcard/DCIM/a.jpg". dir must not be null.
        if (!dir.endsWith("/")) {
            fileStrBuff.append("/");
        }
        fileStrBuff.append(name);

        return fileStrBuff.toString();
    }


    /**
     * In addition to the super implementation, the item is deleted from disk
     * and removed from the metadata
     */
    @Override
    public int deleteItem(String key) throws SyncException {

        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "deleteItem " + key);
        }

        FileAdapter fa = null;
        try {
            // Delete the local item from disk
            fa = new FileAdapter(key);
            if(fa.exists()) {

                fa.delete();
            }
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Cannot delete item", ex);
        } finally {
            if(fa != null) {
                try {
                    fa.close();
                } catch (IOException ex) {}
            }
        }

        // The row is removed after the file, and origin metadata is cleaned through itemsReceived
        // before the tracker records the deletion.
        MediaMetadataUtils.removeFromDigitalLife(Long.valueOf(key), metadata, excludedMetadata);

        ArrayList<SyncItem> list = new ArrayList<SyncItem>();
        list.add(0, new SyncItem(key));
        itemsReceived(list);

        // Let the super class track the deletion
        return super.deleteItem(key);
    }

    /**
     * Get the supported extensions.
     * @return a String[] where each item is the extension of a supported file.
     */
    public String[] getSupportedExtensions() {
        return supportedExtensions;
    }

    public Table getMetadataTable() {
        return metadata;
    }

    @Override
    public boolean exists(String luid) {
        boolean exists = false;

        FileAdapter fa = null;
        try {
            fa = new FileAdapter(luid);
            exists = fa.exists();
        } catch (Throwable t) {
            // Any failure, including an invalid path, counts as not existing.
            exists = false;
        } finally {
            if (fa!=null) { try { fa.close(); } catch (Exception ex) {}; }
        }

        return exists;
    }

    @Override
    public String getItemLuid(String guid) {
        // During a slow or refresh sync the guid is resolved from memory; an unknown guid gives
        // null either way.
        if (tempMapping != null) {
            return getItemLuidFromMapping(guid, tempMapping);
        } else {
            return getItemLuidFromMetadataTable(guid);
        }
    }

    @Override
    public ArrayList<String> getAllItemsGuids() {
        return MediaMetadataUtils.getAllItemsGuids(metadata);
    }

    private String getItemLuidFromMapping(String guid, Map<String, String> mapping) {
        return mapping.get(guid);
    }

    private String getItemLuidFromMetadataTable(String guid) {

        QueryResult results = null;
        try {
            metadata.open();
            QueryFilter filter = metadata.createQueryFilter();
            filter.addValueFilter(metadata.getColIndexOrThrow("guid"), true, 0, guid);
            filter.setProjection(new String[] { "id", "guid" });
            results = metadata.query(filter);
            if(results != null) {
                if(results.hasMoreElements()) {
                    Tuple t = results.nextElement();
                    return String.valueOf((Object) t.getKey());
                }
            }
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Cannot retrieve item luid", ex);
        } finally {
            if(results != null) {
                results.close();
            }
            try {
                metadata.close();
            } catch (IOException ex) {
            }
        }
        return null;
    }

    public boolean isSupportedExtension(String name) {
        // With no supported extensions every name is accepted.
        if(supportedExtensions == null || supportedExtensions.length == 0) {
            return true;
        }

        name = name.toLowerCase();
        for (int i=0; i<supportedExtensions.length; ++i) {
            String ext = supportedExtensions[i].toLowerCase();
            // The match is a case-insensitive suffix test. For example, "IMG.JPG" matches "jpg".
            if (name.endsWith(ext)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called on the iteration over the items when an item is found.
     * SyncItem parameter has the key and parent already set.
     * @param syncItem the item found
     * @throws SyncException
     */
    @Override
    protected  SyncItem getItemContent(SyncItem syncItem) throws SyncException {
        return syncItem;
    }

    /**
     * Indicates if the specified item has changed since the last sync see super class for more info
     * @param key the item to check
     * @param tempTime timestamp of the temp anchor, or 0 if not available
     * @return true if the item must be synchronized, false otherwise
     */
    @Override
    public boolean hasChangedSinceLastSync(String key, long tempTime) {
        // Always false, so no item is reported as changed by this test.
        return false;
    }

    /**
     * Called before sending an item to the server.
     * 
     * @param itemKey
     * @param throwIfError
     * @return true if the item is filtered out
     */
    @Override
    public boolean filterOutgoingItem(String itemKey, boolean throwIfError) {

        // Only the superclass can filter an item out; this method adds no filter of its own.
        boolean filtered = super.filterOutgoingItem(itemKey, throwIfError);
        if(filtered) {
            // Don't filter out if already filtered.
            return filtered;
        }

        if (throwIfError) {
            return false;
        }
        return false;
    }

    /**
     * Returns the next deleted item as a MediaSyncItem carrying the guid
     * and the media type of the item
     * @return SyncItem the next deleted item, null if none
     * @throws SyncException
     */
    @Override
    public SyncItem getNextDeletedItem() throws SyncException {
        SyncItem syncItem = super.getNextDeletedItem();
        if (syncItem != null) {
            // The metadata row for the key is read here, so it has to be present when deletions
            // are reported.
            Tuple tuple = MediaMetadataUtils.retrieveItemTuple(syncItem.getKey(), metadata);
            String guid = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("guid"));
            String mediaType = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("media_type"));
            MediaSyncItem mediaSyncItem = new MediaSyncItem(syncItem.getKey(), mediaType);
            // A deleted item is sent with the guid and media type taken from its row.
            mediaSyncItem.setState('D');
            mediaSyncItem.setGuid(guid);
            return mediaSyncItem;
        }
        return null;
    }

    /**
     * Before downloading, check if we have enough space and throw an exception if there isn't.
     *
     * @param size the size of the file to download
     * @param downloadDir the destination directory
     * @throws StorageLimitException if the file won't fit in the available space
     */
    public void grantStorageSpaceFor(long size, String downloadDir) throws StorageLimitException {

        StorageLimit storageLimit = customization.getStorageLimit();
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Checking storage space before downloading item " +
                               "to directory " + downloadDir);
        }
        try {
            FileSystemInfo fsi = PlatformFactory.createFileSystemInfo();
            storageLimit.check(size,
                               downloadDir,
                               fsi.getAvailableBlocks(downloadDir),
                               fsi.getTotalUsableBlocks(downloadDir),
                               fsi.getBlockSize(downloadDir)
                               );
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Enough storage space");
            }
        } catch (StorageLimitException sle) {
            // A StorageLimitException from the check is passed on unchanged.
            throw sle;
        } catch (Throwable t) {
            Log.error(TAG_LOG, "Unknown error while checking storage space: device may be full");
            // Any other failure, including a failure to read the file system, is reported as not
            // enough space.
            throw new StorageLimitException(size, storageLimit);
        }
    }

    private void handleUpdatedItem(Tuple tuple, SyncItem syncItem) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "handleUpdatedItem");
        }
        String itemPath = tuple.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("item_path"));
        String localItemPattern = "file://";
        if (itemPath != null && itemPath.startsWith(localItemPattern)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "The item is stored locally");
            }
            String oldPath = itemPath.substring(localItemPattern.length());

            try {
                FileAdapter localFile = new FileAdapter(oldPath);
                String oldFileName = localFile.getName();
                String fileName = tuple.getStringField(metadata.getColIndexOrThrow("name"));

                // The name column already holds the new name from the server. A difference from
                // the file on disk means the item was renamed remotely.
                if (!oldFileName.equals(fileName)) {
                    // A name with a directory part would move the file out of its folder. The row
                    // is restored and the item fails instead.
                    if (!isPlainFileName(fileName)) {
                        Log.error(TAG_LOG, "Invalid file name for renamed item: " + oldFileName);
                        syncItem.setSyncStatus(9);
                        // Restore values for local item
                        MediaMetadataUtils.restoreItemToRemote(tuple, metadata);
                        throw new NonBlockingSyncException(9, "Local storage error");
                    }
                    // Save locally
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "The item has been renamed. Renaming local file");
                    }
                    // The directory is everything before the last separator. For example,
                    // "/sdcard/DCIM/a.jpg" renamed to "b.jpg" gives "/sdcard/DCIM/b.jpg".
                    String dir = oldPath.substring(0, oldPath.lastIndexOf(FileAdapter.getFileSeparator()));
                    StringBuffer newPath = new StringBuffer();
                    newPath.append(dir).append(FileAdapter.getFileSeparator()).append(fileName);

                    // Update new path in metadata table just to have it for later operations (eg. download after rename)
                    Tuple updatedTuple = metadata.createNewRow(tuple.getKey());
                    updatedTuple.setField(metadata.getColIndexOrThrow("item_path"), localItemPattern + newPath.toString());
                    try {
                        metadata.open();
                        // The new path is stored before the rename is tried. If the rename fails,
                        // restoreItemToRemote below is what undoes this row.
                        metadata.update(updatedTuple);
                    } catch (Exception e) {
                        Log.error(TAG_LOG, "Error while updating path for item: " + oldFileName);
                    } finally {
                        try {
                            metadata.close();
                        } catch (IOException e) {}
                    }
                    if (!localFile.rename(newPath.toString())) {
                        syncItem.setSyncStatus(9);
                        // Restore values for local item
                        MediaMetadataUtils.restoreItemToRemote(tuple, metadata);
                        throw new NonBlockingSyncException(9, "Local storage error");
                    } else {
                        // Both paths are refreshed so that the media provider drops the old entry
                        // and indexes the new one.
                        controller.getMediaUtils().refreshMediaProvider(oldPath);
                        controller.getMediaUtils().refreshMediaProvider(newPath.toString());
                    }
                }
                // The dirty check runs even when the name did not change.
                downloadItemIfDirty(tuple);
            } catch (IOException e) {
                Log.error(TAG_LOG, "Error while handling item update", e);
                // An I/O failure only marks the item; nothing is thrown to itemsReceived.
                syncItem.setSyncStatus(2);
            }
        }
    }

    private Tuple retrieveItemTuple(SyncItem syncItem) {
        Long id = Long.valueOf(syncItem.getKey());
        Tuple tuple = null;

        //Fetch the updated tuple from the db
        QueryResult result = null;
        try {
            metadata.open();
            result = metadata.query(metadata.createQueryFilter(id));
            if(result.hasMoreElements()) {
                tuple = result.nextElement();
            } else {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Cannot find item with id: " + id);
                }
            }
            result.close();
        } catch (IOException ioe) {
            Log.error(TAG_LOG, "Failed to retrieve item with id: " + id);
        } finally {
            try {
                metadata.close();
            } catch (IOException ex) {}
            try {
                result.close();
            }catch (Exception ex) {}
        }
        return tuple;
    }

    private boolean downloadItemIfDirty(Tuple tuple) {
        Long itemRemoteDirty = tuple.getLongFieldOrNullIfUndefined(tuple.getColIndexOrThrow("item_remote_dirty"));
        // Only the value 1 triggers a download; null or any other value does not.
        if (itemRemoteDirty != null && itemRemoteDirty == 1) {
            // Download item
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Remote item binary is dirty, starting download");
            }
            schedulePendingDownload(tuple);
            // True means a download was attempted, even if schedulePendingDownload queued nothing.
            return true;
        }
        return false;
    }

    private void schedulePendingDownload(Tuple tuple) {
        String filePath = MediaMetadataUtils.getItemPath(tuple);
        File destFile = new File(filePath);
        // A download is queued only when the destination file already exists, and it targets that
        // file's directory.
        if(destFile.exists()) {
            PendingDownload pendingDownload = PendingDownloadFactory.createAutoDownload(tuple, getRefreshableId(tuple), destFile.getParent());
            if (pendingDownloadRepository != null) {
                pendingDownloadRepository.insert(pendingDownload);
            }
        }
    }

    private int getRefreshableId(Tuple tuple) {
        return MediaMetadataUtils.getRefreshableId(tuple);
    }

    protected void deleteItem(Long id) {
        Vector<Long> deletedItems = new Vector<Long>(1);
        deletedItems.add(id);
        ItemsDeleteTask task = new ItemsDeleteTask(deletedItems, metadata, excludedMetadata, controller);
        // Duplicate delete tasks are detected on the controller's network executor. taskExecutor
        // is initialized from that same executor in the constructor.
        if (controller.getNetworkTaskExecutor().findTask(task) != null) {
            Log.error(TAG_LOG, "Item delete task already scheduled for item: " + id);
            return;
        }
        // The task is queued on taskExecutor with the priority values used for delete tasks.
        taskExecutor.scheduleTaskWithPriority(task, 20, 8);
    }

    private void performUploadedFieldRefresh() {
        // Servers without the uploaded field feature skip the refresh entirely.
        if (!FeaturesHelper.isFeatureSupported(ServerCaps.Feature.UPLOADED_FIELD_ON_SERVER)) {
            Log.debug(TAG_LOG, () -> "uploaded field not supported on this version");
            return;
        }

        Log.debug(TAG_LOG, () -> "Performing 'uploaded' field refresh");

        cancelIfNeeded();

        QueryResult result = null;
        //Retrieve all digital items having the 'uploaded' field = null
        try {
            metadata.open();

            QueryFilter queryFilter = new QueryFilter();
            queryFilter.setProjection(new String[]{ "guid" });

            int index = metadata.getColIndexOrThrow("uploaded");
            queryFilter.addValueFilter(index, false, 8, "NULL");
            result = metadata.query(queryFilter);

            // The guids are sent in batches of 200. For example, 450 rows give three requests of
            // 200, 200 and 50. Cancellation is checked before each request, and errors are passed
            // to RXUtils.LOG_ERROR instead of being thrown.
            RxCursors.consume(result)
                .buffer(200)
                .doOnNext(list -> cancelIfNeeded())
                .flatMap(list -> getUploadedDateFromServer(list))
                .subscribe(this::handleUploadedResponse, RXUtils.LOG_ERROR);

        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error while performing 'uploaded' field refresh", e);
        }
    }

    private ObservableSource<? extends SapiSyncHandler.FullSet> getUploadedDateFromServer(List<Tuple> list) {
        JSONArray properties = new JSONArray();
        properties.put("uploaded");

        Log.debug(TAG_LOG, () -> "Retrieving uploaded dates from server");
        //Build the collection to download from the SAPI
        JSONArray guids = new JSONArray();
        for (Tuple t : list) {
            String guid = MediaMetadataUtils.getItemGuid(t);
            // Rows without a guid are skipped. A batch made only of such rows still sends a
            // request with an empty array.
            if(StringUtil.isNotNullNorEmpty(guid)) {
                guids.put(guid);
            }
        }
        return Observable.fromCallable(() -> retrieveItemsFromServer(guids, properties));
    }

    private SapiSyncHandler.FullSet retrieveItemsFromServer(JSONArray guids, JSONArray fields) throws SapiException {
        SapiRemoteItemsRetriever retriever = createSapiRemoteItemsRetriever(createSapiSyncHandler());
        return retriever.getItems(guids, fields).dataSet;
    }

    private void handleUploadedResponse(SapiSyncHandler.FullSet data) {
        try {
            Log.debug(TAG_LOG, () -> "Applying uploaded dates to client");
            Vector<Table.BulkOperation> ops = new Vector<>();

            for (int i = 0; i < data.items.length(); i++) {
                JSONObject jsonItem = (JSONObject) data.items.get(i);
                String guid = jsonItem.getString("id");
                // A missing or non-numeric "uploaded" value throws, and the catch below drops
                // every update of this batch.
                long uploadedDate = jsonItem.getLong("uploaded");
                final Tuple existingOne = MediaMetadataUtils.getItemFromGuid(guid, metadata);
                if (existingOne != null) { // Just update existing one, never add here
                    existingOne.setField(existingOne.getColIndexOrThrow("uploaded"), uploadedDate);
                    ops.add(metadata.new BulkOperation(Table.BulkOperation.UPDATE, existingOne));
                }
            }

            // All rows of the response are written in one bulk call after the loop.
            metadata.open();
            metadata.bulkOperations(ops);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Perform pending operations for all items
     */
    protected void performPendingOperations() throws SyncException {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, () -> "Perform pending operations");
        }

        // Stop if the sync has been cancelled
        cancelIfNeeded();

        // Get all items of the source

        QueryResult result = null;
        try {
            metadata.open();

            QueryFilter queryFilter = new QueryFilter();
            queryFilter.setProjection(new String[]{ "id" });
            result = metadata.query(queryFilter);
            while (result.hasMoreElements()) {
                Tuple nextElement = result.nextElement();
                // The query returns only ids, so each full row is read again before it is handled.
                Tuple tuple = MediaMetadataUtils.retrieveItemTuple(nextElement.getKey(), metadata);

                try {
                    // A failure on one item is logged and the loop moves on to the next item.
                    performPendingOperationsForItem(tuple);
                } catch (Exception e) {
                    Log.error(TAG_LOG, () -> "Error while performing pending operation for item: " + tuple.getKey(), e);
                }
                // Stop soon if the sync has been cancelled
                cancelIfNeeded();

            }
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error while performing pending operations", e);
        } finally {
            if(result != null) {
                result.close();
            }
        }
    }

    protected void performPendingOperationsForItem(Tuple tuple) throws Exception {
        Long id = tuple.getLongField(metadata.getColIndexOrThrow("id"));

        // The download check runs before the deletion check, so a dirty local item gets a download
        // queued even when it is deleted below.
        if(MediaMetadataUtils.isLocalItem(tuple)) {
            downloadItemIfDirty(tuple);
        }

        // A deleted item gets only its delete task scheduled; none of the checks below apply to
        // it.
        if (MediaMetadataUtils.isItemDeleted(tuple)) {
            // Handle item deletion when item is marked for deletion
            deleteItem(id);
            return;
        }
        Long upload_content_status = tuple.getLongField(metadata.getColIndexOrThrow("upload_content_status"));
        String guid = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("guid"));
        String mediaTypeMetadata = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("media_type"));
        // Check if the itemIsNotYetValidated
        if (MediaMetadataUtils.isNotYetValidated(tuple)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item is not yet validated. Check from server");
            }
            // Check status from server
            refreshMetadata(id, guid, mediaTypeMetadata, true);
        } else if (MediaMetadataUtils.isLocalItem(tuple) && MediaMetadataUtils.isAsyncUploadFailed(tuple)) {
                // A local item whose asynchronous upload failed is handed to a new status manager
                // instead of being uploaded again.
                new ItemUploadStatusManager().handleUploadAsyncFailed(id, metadata, excludedMetadata, this, controller.getPendingUploadRepository(), controller.getRefreshablePluginManager());
        } else {

            String itemPath = tuple.getStringField(tuple.getColIndexOrThrow("item_path"));
            boolean isDirty = TupleUtils.isDirty(tuple);
            boolean isDirtyContent = TupleUtils.isDirtyContent(tuple);
            // Metadata that is dirty without a dirty binary is saved to the server on its own.
            if (isDirty && !isDirtyContent) {
                // Handle metadata update
                scheduleSaveMetadataTask(tuple);
            } else {
                // Status values 3, 1 and 0 are all treated as pending upload.
                boolean isItemPendingUpload = (upload_content_status == MediaMetadata.ITEM_UPLOAD_PENDING)
                                                || (upload_content_status == MediaMetadata.ITEM_PARTIALLY_UPLOADED)
                                                || (upload_content_status == MediaMetadata.ITEM_NOT_UPLOADED);
                if (isItemPendingUpload) {
                    if (!isLocalFile(itemPath)) {
                        Log.info(TAG_LOG, "Item is pending upload but there is no local file, removing from digital life");
                        MediaMetadataUtils.removeItem(tuple.getKey(), metadata);
                    }
                }
            }

        }

        // This check reads the tuple as it was before any refresh above, so an unvalidated item
        // can be fetched twice.
        if (MediaMetadataUtils.isRemoteItem(tuple) && requiresMetadataRefreshFromServer(tuple)) {
            refreshMetadata(id, guid, mediaTypeMetadata, false);
        }
    }

    private void scheduleSaveMetadataTask(Tuple tuple) {
        SaveMetadataTask task = prepareSaveMetadataTask(tuple);
        // The listener only needs the row id; it reads the row again when it has to retry.
        task.setOnResultListener(new ErrorHandlingResultListener((Long)tuple.getKey()));
        taskExecutor.scheduleTaskWithPriority(task, 40, 13);
    }

    protected SaveMetadataTask prepareSaveMetadataTask (Tuple tuple) {
        String guid = MediaMetadataUtils.getItemGuid(tuple);
        String mediaTypeMetadata = MediaMetadataUtils.getMediaMetadataType(tuple);
        SaveMetadataTask task = SaveMetadataTask.forItem(guid, mediaTypeMetadata);
        task.withField(SaveMetadataTask.Field.FAVORITE, MediaMetadataUtils.isFavorite(tuple));
        task.withField(SaveMetadataTask.Field.NAME, MediaMetadataUtils.getFilename(tuple));
        return task;
    }

    private void updateItemUploadStatus(final Long id, final long status, final String guid) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "updateItemUploadStatus: "+status);
        }

        //Media Metadata item
        try {
            //Update the upload_content_status field
            metadata.open();
            Tuple tuple = metadata.createNewRow(id);
            final int itemsUploadContentStatusIndex = metadata.getColIndexOrThrow("upload_content_status");
            tuple.setField(itemsUploadContentStatusIndex, status);
            if (guid!=null) {
                tuple.setField(metadata.getColIndexOrThrow("guid"), guid);
                // A guid means the server knows the item, so it is also marked as synchronized.
                tuple.setField(metadata.getColIndexOrThrow("synchronized"), 1L);
            }
            metadata.update(tuple);

        } catch(Exception e) {
            Log.error(TAG_LOG, "Cannot update upload status", e);
        } finally {
            try {
                metadata.close();
            } catch (IOException ioe) {}
        }

        // The status manager runs after the table has been closed, and it runs even if the update
        // failed.
        itemUploadStatusManager.manageItemUploadStatus(id, status, metadata, excludedMetadata, this);
    }

    private boolean isLocalFile(final String item_path) {
        return (item_path != null) && (item_path.startsWith("file://") || item_path.startsWith("/"));
    }

    protected boolean requiresMetadataRefreshFromServer(Tuple tuple) {
        // Check presense of item remote url
        String itemRemoteUrl = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("item_remote_url"));
        // Without a remote url a refresh is always needed; otherwise the media type plugin
        // decides.
        if (StringUtil.isNullOrEmpty(itemRemoteUrl)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Item remote url is not set, metadata refresh is required");
            }
            return true;
        }
        boolean mediaTypeRefresh = MediaTypePluginManager.getMediaTypePlugin(tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("media_type")))
                .requiresMetadataRefreshFromServer(tuple);
        return mediaTypeRefresh;
    }

    private SyncItem refreshMetadata(Long id, String guid, String mediaType, boolean aggressive) throws JSONException {
        return refreshMetadata(id, guid, mediaType, aggressive, true);
    }

    private SyncItem refreshMetadata(Long id, String guid, String mediaType, boolean aggressive, final boolean notifyChanges) throws JSONException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshMetadata " + guid);
        }
        SyncItem remoteSyncItem = getRemoteItem(id, guid, mediaType, aggressive);

        // Update metadata table
        if (remoteSyncItem != null) {
            try {
                metadata.open();
                // getRemoteItem keys the item by guid, but updateItem parses the key as the
                // numeric local id, so the key is replaced first.
                remoteSyncItem.setKey(String.valueOf(id));
                updateItem(remoteSyncItem, notifyChanges);
            } catch(IOException ioe) {
                Log.error(TAG_LOG, "Cannot refresh metadata");
            } finally {
                try {
                    metadata.close();
                } catch (IOException ioe) {}
            }
        } else {
            // The remote item could not be retrieved
            Log.error(TAG_LOG, "Metadata cannot be refreshed");
            // A missing remote item is reported as a JSONException, so callers handle it like a
            // bad server response.
            throw new JSONException("No proper JSON response to process");
        }

        return remoteSyncItem;
    }

    private TranscodedVersion refreshMetadataTemporaryInfo(Long id, String guid, String mediaType) throws JSONException {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshMetadataTemporaryInfo " + guid);
        }
        SyncItem remoteSyncItem = getRemoteItem(id, guid, mediaType, false);

        // Update metadata table
        if (remoteSyncItem != null) {
            remoteSyncItem.setKey(String.valueOf(id));
            return updateRemoteTemporaryInfo(remoteSyncItem);
        } else {
            // The remote item could not be retrieved
            Log.error(TAG_LOG, "Metadata cannot be refreshed");
            throw new JSONException("No proper JSON response to process");
        }
    }

    private SyncItem getRemoteItem(Long id, String guid, String mediaType, boolean aggressive) throws JSONException {

        SyncItem mediaSyncItem;
        SapiSyncHandler sapiSyncHandler = createSapiSyncHandler();

        try {
            // The aggressive retriever is built for the item's media type; the normal one covers
            // all media types and origins of this source.
            SapiRemoteItemsRetriever retriever = aggressive ? createAggressiveSapiRemoteItemsRetriever(sapiSyncHandler, mediaType)
                                                : createSapiRemoteItemsRetriever(sapiSyncHandler);

            SapiRemoteItemsRetriever.RemoteItemInfo remoteItem = retriever.getItem(guid);

            if (remoteItem != null) {
                MediaJSONObject jsonObject = new MediaJSONObject(remoteItem.singleItem.item, remoteItem.singleItem.serverUrl);
                mediaSyncItem = new MediaSyncItem(guid, getType(), 'U', null, jsonObject);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Retrieved remote item with URL " + jsonObject.getUrl());
                }
            } else {
                Log.error(TAG_LOG, "Item not found online");
                mediaSyncItem = null;
            }

        } catch (SapiException e) {
            mediaSyncItem = null;
            // Only server error codes that map to an upload status change the row; the others just
            // yield null.
            Long status = MediaMetadataUtils.getUploadStatusFromSapiErrorCode(e.getCode());
            if (status != null) {
                updateItemUploadStatus(id, status, guid);
            }
        }
        return mediaSyncItem;
    }

    protected SapiSyncHandler createSapiSyncHandler() {
        return new SapiSyncHandler(configuration);
    }

    @Override
    public Tuple refreshItemMetadata(Tuple tuple) {
        return refreshItemMetadata(tuple, true);
    }

    @Override
    public Tuple refreshItemMetadata(Tuple tuple, final boolean notifyChanges) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshItemMetadata " + tuple.getKey());
        }

        String guid = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("guid"));
        String mediaType = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("media_type"));
        try {
            refreshMetadata((Long)tuple.getKey(), guid, mediaType, false, notifyChanges);
            Table metadata = getMetadataTable();
            tuple = MediaMetadataUtils.retrieveItemTuple(tuple.getKey(), metadata);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Failed to refresh metadata for guid: " + guid, e);
        }
        // On failure the tuple passed in is returned unchanged; on success it is the row read back
        // from the table.
        return tuple;
    }

    @Override
    public TranscodedVersion refreshItemTemporaryMetadata(Tuple tuple) {

        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshItemTemporaryMetadata " + tuple.getKey());
        }

        String guid = tuple.getStringFieldOrNullIfUndefined(metadata.getColIndexOrThrow("guid"));
        String mediaType = tuple.getStringFieldOrNullIfUndefined(tuple.getColIndexOrThrow("media_type"));
        TranscodedVersion tv;
        try {
            tv = refreshMetadataTemporaryInfo((Long) tuple.getKey(), guid, mediaType);
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Failed to refresh metadata for guid: " + guid, e);
            tv = null;
        }
        //Update transcoding status
        TranscodingRelation idTranscodingRelation = new TranscodingRelation();
        String guidTranscodingStatus = idTranscodingRelation.getTranscodingStatusForGuid(guid);
        // The transcoding status is written only when one is already stored for the guid and the
        // new status differs.
        if(tv != null && guidTranscodingStatus != null) {
            String newTranscodingStatus = tv.getStatus();
            if(!guidTranscodingStatus.equals(newTranscodingStatus)) {
                idTranscodingRelation.createOrUpdateTranscodingStatus(guid, newTranscodingStatus);
            }
        }

        return tv;
    }

    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item) {
        return new ItemPreviewDownloader(item, getMetadataTable(), tempDataDirectory, thumbnailsDataDirectory, this);
    }

    @Override
    public void applyItemsStatus(Vector items) throws SyncException {
    }

    @Override
    protected void deleteAllItems() {
    }

    @Override
    public boolean exchangesBinaries() {
        return true;
    }

    @Override
    public SyncItem getNextItem() throws SyncException {
        return null;
    }

    @Override
    public SyncItem getNextNewItem() throws SyncException {
        return null;
    }

    @Override
    public SyncItem getNextUpdatedItem() throws SyncException {
        return null;
    }

    @Override
    protected boolean isDeleteAllItemsAllowed() {
        return false;
    }

    @Override
    public boolean readyToResume() {
        return true;
    }

    protected class ErrorHandlingResultListener extends SaveMetadataTask.ResultListener {

        private final Long itemId;

        public ErrorHandlingResultListener(Long itemId) {
            this.itemId = itemId;
        }

        @Override
        public void onSuccess() {
            cleanDirtyFlag();
        }

        @Override
        public void onError(SapiResultError sapiResultError) {
            switch (sapiResultError.getCode()) {
                case "MED-1007":
                    // Nothing to do, the dirty flag is kept
                    break;
                // Only the retry's failure is handled; on that failure the dirty flag is cleared
                // so the item is not retried again.
                case "MED-1000":
                    /*
                     * Retry saving the metadata once; if it fails again mark the item as not dirty
                     */
                    Tuple remoteItemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                    // The row is read again so the retry sends the current favorite flag and name.
                    SaveMetadataTask secondAttemptTask = prepareSaveMetadataTask(remoteItemTuple);
                    secondAttemptTask.setOnResultListener(new SaveMetadataTask.ResultListener() {
                        @Override
                        public void onError(SapiResultError sapiResultError) {
                            Tuple currentRemoteItemTuple = MediaMetadataUtils.retrieveItemTuple(itemId, metadata);
                            MediaMetadataUtils.setDirty(currentRemoteItemTuple, metadata, false);
                        }
                    });
                    taskExecutor.scheduleTaskWithPriority(secondAttemptTask, 40, 13);
                    break;
                default:
                    /*
                     * Unknown error code: clean the dirty flag
                     */
                    cleanDirtyFlag();
                    break;
            }
        }

        /**
         * Errors while clearing the flag are swallowed and the flag stays as it was.
         */
        private void cleanDirtyFlag() {
            try {
                metadata.open();
                Tuple itemTuple = metadata.createNewRow(itemId);
                int itemsDirtyIndex = itemTuple.getColIndexOrThrow("dirty");
                itemTuple.setField(itemsDirtyIndex, 0L);
                metadata.update(itemTuple);
            } catch (Exception e) {
            } finally {
                try {
                    metadata.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
