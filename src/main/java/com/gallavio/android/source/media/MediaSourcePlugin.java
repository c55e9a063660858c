package com.gallavio.android.source.media;

import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.activities.LabelsFragment;
import com.gallavio.android.activities.SourceSelectionFragment;
import com.gallavio.android.activities.adapter.FoldersRVAdapter;
import com.gallavio.android.source.AndroidSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.engine.BlackListedItemMessage;
import com.gallavio.client.engine.BlackListedItemMessageHandler;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.mediatype.MediaTypePlugin;
import com.gallavio.client.mediatype.MediaTypePluginManager;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.refreshable.RefreshablePluginContentResolver;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.DigitalLifeItemInfoFactory;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaTracker;
import com.gallavio.client.source.MetadataBusProxy;
import com.gallavio.client.source.ThumbnailCreationInfo;
import com.gallavio.client.source.ThumbnailsFactory;
import com.gallavio.client.source.local.DefaultLocalTwinDetectionPolicy;
import com.gallavio.client.source.local.LocalItemMetadataFiller;
import com.gallavio.client.source.local.LocalTwinDetectionPolicy;
import com.gallavio.client.source.local.LocalUpdateDetectionPolicy;
import com.gallavio.client.source.local.UniversalLocalUpdateDetectionPolicy;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.origin.OriginMetadataHandler;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.NumberOfItemToImport;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FolderViewBinder;
import com.gallavio.client.ui.view.FolderViewFactory;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.client.ui.view.SourceSelectionView;
import com.gallavio.platform.FileAdapter;
import com.gallavio.platform.MimeTypeMap;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.platform.storage.SQLiteTable;
import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.sapisync.SapiSyncAnchor;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.DateUtil;
import com.gallavio.util.Dimension;
import com.gallavio.util.Log;
import com.gallavio.util.MediaUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.TupleUtils;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.joda.time.DateTime;

/**
 * Base for media source plugins. It builds the media sync source, keeps the local metadata and
 * excluded tables, creates thumbnails and previews, and tracks the directories whose items are
 * monitored. It also acts as its own thumbnails factory, metadata filler and item info factory.
 */
public abstract class MediaSourcePlugin extends AndroidSourcePlugin
    implements ThumbnailsFactory, LocalItemMetadataFiller,
        MetadataItemInfoFactory {
    

    private static final String TAG_LOG = "MediaSourcePlugin";

    /**
     * Creation dates, in epoch milliseconds, below this value are treated as invalid by
     * getCreationDate, which then uses the file's last-modified time.
     */
    protected final long INVALID_CREATION_DATE_LIMIT = 5000L;
    
    private MediaMetadata mediaMetadata;
    
    private MediaScanner mediaScanner;
    
    private OriginMetadataHandler originMetadataHandler;
    
    /**
     * Null until getDirectoriesToMonitor fills it; addParentToMonitoredDrectory relies on it being
     * non-null.
     */
    private Vector<String> monitoredDirectories = null;
    
    private BlackListedItemMessageHandler blackListedItemMessageHandler;
    
    public MediaSourcePlugin(int id, String tag) {
        super(id, tag);
    }
    
    @Override
    protected SyncSource setupSyncSource(SourceConfig sourceConfig) {
        MediaTracker mediaTracker = new MediaTracker(getMetadataTable(),
                                                     getExcludedMetadataTable());
        
        // getDirectoriesToMonitor opens the metadata table and fills monitoredDirectories here, so
        // the sync source gets the list already built.
        return new GallavioMediaSyncSource(sourceConfig, 
                                           mediaTracker,
                                           getThumbnailsDirectory(),
                                           getTempDirectory(),
                                           getDirectoriesToMonitor(),
                                           getSapiMediaTypes(),
                                           computeSortOrder(),
                                           getMediaMetadata(),
                                           getFolders(),
                                           getOriginMetadataHandler(),
                                           controller);
    }
    
    @Override
    public String getLabelCoverMediaType() {
        // No media types means no cover type, so the result is null.
        if (getSapiMediaTypes() == null || getSapiMediaTypes().isEmpty()) {
            return null;
        } else {
            // The media type of the cover is the first media type of the plugin
            return getSapiMediaTypes().firstElement();
        }
    }
    
    protected OriginMetadataHandler getOriginMetadataHandler() {
        if (originMetadataHandler == null) {
            // Created on first use and reused afterwards.
            originMetadataHandler = new OriginMetadataHandler(this, getSupportedOrigins());
        }
        return originMetadataHandler;
    }
    
    @Override
    public MetadataItemInfoFactory getMetadataItemInfoFactory(Tuple item) {
        // Builds a new factory on every call, combining this plugin with the family items
        // metadata.
        DigitalLifeItemInfoFactory itemInfoFactory = new DigitalLifeItemInfoFactory(this, 
                    controller.getRefreshablePluginManager().getFamilyPlugin().getFamilyItemsMetadata());
        return itemInfoFactory;
    }
    
    @Override
    public List<MetadataInfo> getMetadataInfo(Tuple item, String sessionUserid, Localization localization) {
        return TupleUtils.getBasicMetadataInfo(item, localization);
    }
    
    @Override
    public ItemPreviewDownloader createItemPreviewDownloader(Tuple item) {
        // The cast holds because setupSyncSource always creates a GallavioMediaSyncSource.
        return ((GallavioMediaSyncSource)getSyncSource()).createItemPreviewDownloader(item);
    }
    
    /**
     * Creates and initializes the private data directory, if necessary. 
     * @see AndroidSourcePlugin#init(Controller controller)
     */
    @Override
    public void init(Controller controller) {
        super.init(controller);
        
        mediaScanner = new MediaScanner(this, controller);
        
        Table mediaTable = getMetadataTable();
        Table mediaExcludedTable = getExcludedMetadataTable();
        
        // The metadata table gets a prioritized observer and the excluded table a normal one, both
        // forwarding to the bus.
        mediaTable.registerPrioritizedObserver(new MetadataBusProxy(this, mediaTable));
        mediaExcludedTable.registerObserver(new MetadataBusProxy(this, mediaExcludedTable));
        
        // Make sure the data directory exists
        initPrivateDataDirectory();
        
        blackListedItemMessageHandler = new BlackListedItemMessageHandler(this, controller);
        BusService.registerMessageHandler(BlackListedItemMessage.class , blackListedItemMessageHandler);
        
        // Create the tables        
        try {
            // Opening and closing only makes sure the tables exist. A failure is logged and init
            // goes on.
            mediaTable.open();
            mediaTable.close();
            mediaExcludedTable.open();
            mediaExcludedTable.close();
        } catch (Exception e) {
            Log.error(TAG_LOG, "Cannot create metadata tables".isEmpty() ? "" : "Failed to create metadata tables", e);
        }
    }
    
    /**
     * Initializes the private directory used to store downloaded thumbnails and the
     * temp directory.
     * <p>If the thumbnails directory is missing, the thumbnails and previews paths in the
     * metadata tables are reset.
     */
    public void initPrivateDataDirectory() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "initPrivateDataDirectory");
        }

        // Check if the thumbnails folder does not exist. If this is the case, the data folder 
        // was purged, so it is necessary to reset thumbnails and previews path in the 
        // metadata table (if any).
        try {
            // This check must run before the directory creation below: once the directory is
            // created, a purged data folder can no longer be detected, and stale file paths would
            // stay in the tables.
            String thumbnailsDir = getThumbnailsDirectory();
            FileAdapter thumbnailsFile = new FileAdapter(thumbnailsDir);
            // When the SD card is unavailable the reset is skipped, so stored paths are left as
            // they are.
            if (PlatformFactory.createFileSystemInfo().isSDCardAvailable()) {
                if (!thumbnailsFile.exists()) {
                    // The thumbnails directory does not exist. Initialize metadata table
                    resetMetadataThumbnailsPath(mediaMetadata.getMetadataTable());
                    resetMetadataThumbnailsPath(mediaMetadata.getExcludedMetadataTable());
                }
            } else {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "SD Card is currently not available");
                }
            } 
        } catch (Throwable t) {
            // Thumbnails and previews paths are not re-initialized, a message is logged
            Log.error(TAG_LOG, "Cannot check metadata integrity", t);
        }
        
        // Make sure the data directory exists
        try {
            // mkdirs results are not checked. An IOException is logged at INFO and swallowed, and
            // a later call to this method tries again.
            FileAdapter dirFile = new FileAdapter(getThumbnailsDirectory());
            if (!dirFile.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating data directory " + dirFile.getDirectoryPath());
                }
                dirFile.mkdirs();
            }
            dirFile = new FileAdapter(getTempDirectory());
            if (!dirFile.exists()) {
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Creating temp directory " + dirFile.getDirectoryPath());
                }
                dirFile.mkdirs();
            }
        } catch (IOException e) {
            // The creation of the directories is skipped, a message is logged
            if (Log.isLoggable(Log.INFO)) {
                Log.info(TAG_LOG, "Cannot create data or temp directory, will retry later", e);
            }
        }
    }
    
    private void resetMetadataThumbnailsPath(Table metadataTable) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "resetMetadataThumbnailsPath");
        }
        QueryResult iterator = null;
        try {
            metadataTable.open();
            QueryFilter queryFilter = new QueryFilter();
            String[] projection = new String[] { 
                "id",
                "thumbnail_path",
                "preview_path" 
            };
            queryFilter.setProjection(projection);
            iterator = metadataTable.query(queryFilter);
            while (iterator.hasMoreElements()) {
                Tuple item = iterator.nextElement();
                int colIndexThumbnailPath = item.getColIndexOrThrow("thumbnail_path");
                int colIndexPreviewPath = item.getColIndexOrThrow("preview_path");
                String thumbnailPath = item.getStringFieldOrNullIfUndefined(colIndexThumbnailPath);
                String previewPath = item.getStringFieldOrNullIfUndefined(colIndexPreviewPath);
                
                Tuple row2 = null;
                
                if (thumbnailPath != null && thumbnailPath.startsWith("file://")) {
                    // The item has a saved local path -> reset it
                    row2 = metadataTable.createNewRow((Long)item.getKey());
                    row2.setField(colIndexThumbnailPath, "");
                }
                if (previewPath != null && previewPath.startsWith("file://")) {
                    // The item has a saved local path -> reset it
                    if (row2 == null) {
                        row2 = metadataTable.createNewRow((Long)item.getKey());
                    }
                    row2.setField(colIndexPreviewPath, "");
                }
                if (row2 != null) {
                    metadataTable.update(row2);
                }
            }
        } catch (Exception e) {
            Log.error(TAG_LOG, "cannot reset metadata thumbnails path", e);
        } finally {
            if(iterator != null) {
                try {
                    iterator.close();
                } catch (Exception e) { }
            }
            
            try {
                metadataTable.close();
            } catch (Exception e) { }
        }
    }
    
    @Override
    protected SourceConfig createSourceConfig() {
        SourceConfig sourceConfig = new SourceConfig(getTag(),
                "application/*", 
                getTag());
        sourceConfig.setEncoding("none");

        sourceConfig.setSyncMode(200);
        sourceConfig.setSyncAnchor(new SapiSyncAnchor());

        return sourceConfig;
    }
    
    @Override
    protected RefreshablePluginConfig setupSourcePluginConfig(SourceConfig config) {
        // The max item size is set after load, so the value from getMaxItemSize replaces whatever
        // load read.
        MediaSourcePluginConfig mediaPluginConfig = new MediaSourcePluginConfig(this, customization, configuration);
        mediaPluginConfig.load(config);
        
        mediaPluginConfig.setMaxItemSize(getMaxItemSize());
        
        return mediaPluginConfig;
    }

    public FoldersRVAdapter createFoldersAdapter(FolderViewFactory viewFactory, FolderViewBinder viewBinder,
            Table folderTable) {
        return new FoldersRVAdapter(viewFactory, viewBinder, folderTable);
    }
    
    public String getPrivateDirectory() {
        // Layout: <private data dir>/<tag>. For tag "pictures" this gives .../pictures.
        return AndroidUtils.getPrivateDataDirectory() + FileAdapter.getFileSeparator() + getTag();
    }
    
    /**
     * Get the thumbnails directory.
     */
    public String getThumbnailsDirectory() {
        // For example .../pictures/.thumbnails, inside the per-tag private directory.
        StringBuffer dirPath = new StringBuffer(getPrivateDirectory());
        dirPath.append(FileAdapter.getFileSeparator()).append(".thumbnails");
        return dirPath.toString();
    }

    @Override
    public String getTempDirectory() {
        // The temp directory sits in a shared ".tmp" folder with one subfolder per tag, for
        // example .../.tmp/pictures, not inside getPrivateDirectory.
        StringBuffer dirPath = new StringBuffer().append(AndroidUtils.getPrivateDataDirectory())
        .append(FileAdapter.getFileSeparator())
        .append(".tmp")
        .append(FileAdapter.getFileSeparator())
        .append(getTag());
        return dirPath.toString();
    }
    
    @Override
    public MediaSourcePluginScanner getMediaScanner() {
        return mediaScanner;
    }
    
    @Override
    public void reset() {
        // Directories are emptied before the tables are reset.
        super.reset();
        resetDirectory(getThumbnailsDirectory());
        resetDirectory(getTempDirectory());
        resetTable(getMetadataTable());
        resetTable(getExcludedMetadataTable());
    }
    
    /**
     * Reset the given directory.
     */
    private void resetDirectory(String aMetadataDirectory) {
        try {
            String[] directories = StringUtil.split(aMetadataDirectory, "" + FileAdapter.getFileSeparator());
            StringBuffer fromRoot = new StringBuffer();
            for (int i = 0; i < directories.length; ++i) {
                String currentDir = directories[i];
                if(i > 0) {
                    fromRoot.append(FileAdapter.getFileSeparator());
                }
                fromRoot.append(currentDir);
                String path = fromRoot.toString();
                // Prefixes of one character or less, such as an empty first component, are never
                // created or emptied.
                if(path.length() > 1) {
                    FileAdapter file = new FileAdapter(path);

                    if(!file.exists()) {
                        file.mkdirs();
                    } else {
                        if(i == directories.length -1) { // only final directory
                            Enumeration files = file.list(false);
                            while(files.hasMoreElements()) {
                                String filename = (String)files.nextElement();
                                FileAdapter fileAdapter =
                                    new FileAdapter(path + FileAdapter.getFileSeparator() + filename);
                                try {
                                    fileAdapter.delete();
                                    fileAdapter.close();
                                } catch (IOException e) {
                                    Log.error(TAG_LOG, "Cannot remove file ", e);
                                }
                            }
                        }
                    }
                    file.close();
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot reset directory: " + aMetadataDirectory, e);
        }
    }
    
    /**
     * Reset the given table.
     */
    private void resetTable(Table table) {
        // The table must be open for reset. It is always closed afterwards, and close errors are
        // ignored.
        try {
            table.open();
            table.reset();
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot reset table: " + table.getName(), e);
        } finally {
            try {
                table.close();
            } catch (IOException e) {
            }
        }
    }
    
    @Override
    public Table getMetadataTable() {
        return getMediaMetadata().getMetadataTable();
    }

    @Override
    public Table getExcludedMetadataTable() {
        return getMediaMetadata().getExcludedMetadataTable();
    }

    @Override
    public MediaMetadata getMediaMetadata() {
        // Created on first use; subclasses change the metadata through createMediaMetadata.
        if(mediaMetadata == null) {
            mediaMetadata = createMediaMetadata();
        }
        return mediaMetadata;
    }

    protected MediaMetadata createMediaMetadata() {
        return new MediaMetadata(getTag());
    }
    
    @Override
    public ThumbnailCreationInfo createThumbnail(Tuple item, boolean included, ThumbnailCreationInfo creationInfo) {
        
        // A null creationInfo is replaced by a fresh one, so the result is never null.
        if (creationInfo == null) {
            creationInfo = new ThumbnailCreationInfo(null);
        }
            
        int idColIndex = item.getColIndexOrThrow("id");
        int itemPathColIndex = item.getColIndexOrThrow("item_path");
        int mediaTypeColIndex = item.getColIndexOrThrow("media_type");
        
        Long id = item.getLongField(idColIndex);
        String itemPath = item.getStringField(itemPathColIndex);
        String mediaType = item.getStringField(mediaTypeColIndex);
        
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createThumbnail for item " + itemPath);
        }
        
        // The media type plugins get a plain filesystem path, without the URI prefix.
        if (itemPath.startsWith("file://")) {
            // Remove the "file://" prefix if present
            itemPath = itemPath.substring("file://".length());    
        }
        
        // The item id is used as thumbnail name, excluded items get a suffix
        StringBuffer thumbnailName = new StringBuffer();
        // Thumbnail names are the item id, plus "_excluded" for excluded items, so both variants
        // of one item can coexist. For example, id 42 gives "42" or "42_excluded".
        thumbnailName.append(id);
        
        if (!included) {
            thumbnailName.append("_excluded");
        }
        
        // Create a thumbnail for the file. If we can create it, store the file 
        // name in the creationInfo
        String thumbnailPath = 
            ((GallavioMediaSyncSource)getSyncSource()).composeThumbnailFullName(thumbnailName.toString());
        Dimension size = controller.getMediaUtils().getPreferredThumbnailDimension();
        creationInfo.setFilePath(thumbnailPath);
        if(createThumbnail(mediaType, itemPath, size.getW(), size.getH(), false, creationInfo))
        {
            creationInfo.setFilePath("file://"+thumbnailPath);
        }
        return creationInfo;
    }
    
    /**
     * See {@link ThumbnailsFactory#createThumbnailFromMediaProvider(Tuple, ThumbnailCreationInfo)}.<br>
     * <br>
     * When a thumbnail creation fails the method does not fill the created file size in the passed 
     * <i>creationInfo</i> object. This is fine because in that case the file is not created, so its 
     * size is zero (no limit is exceeded).
     */
    @Override
    public ThumbnailCreationInfo createThumbnailFromMediaProvider(Tuple item, ThumbnailCreationInfo creationInfo) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createThumbnailFromMediaProvider");
        }
        // One device model always gets null here, so no provider thumbnail is ever used on it.
        String modelName = devInfo.getDeviceModel();
        if ("LT15i".equalsIgnoreCase(modelName)) {
            return null;
        }
        
        AndroidMediaUtils mediaUtils = (AndroidMediaUtils)PlatformFactory.createMediaUtils();
        
        // Get the media type plugin of the item
        int mediaTypeColIndex = item.getColIndexOrThrow("media_type");
        String mediaType = item.getStringField(mediaTypeColIndex);
        MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);
        
        String itemPath = MediaMetadataUtils.getItemPath(item);
        // Search the id of the media item in the Media Provider
        long mediaItemId = mediaUtils.getMediaItemIdFromProvider((Uri) mediaTypePlugin.getMediaProviderUri(), itemPath);
        // -1 means the item is not in the Media Provider; creationInfo is returned as passed,
        // possibly null.
        if (mediaItemId == -1) {
            return creationInfo;
        }
        // Use the id of the media item to retrieve the thumbnail of the media from the Media Provider
        String thumbnailPath = mediaUtils.getMediaProviderThumbnailPath(mediaItemId, 
                (Uri) mediaTypePlugin.getThumbnailsProviderUri(), 
                mediaTypePlugin.getThumbnailsProviderItemIdColumn(), 
                mediaTypePlugin.getThumbnailsProviderDataColumn());
        if (thumbnailPath != null && thumbnailPath.endsWith(".jpg")) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Using media provider thumbnail");
            }
            creationInfo.setFilePath("provider://" + mediaItemId);
        }
        return creationInfo;
    }
    
    /**
     * See {@link ThumbnailsFactory#createPreview(Tuple, boolean, ThumbnailCreationInfo)} 
     * @see MediaSourcePlugin#createThumbnail(Tuple, boolean, ThumbnailCreationInfo)
     */
    @Override
    public ThumbnailCreationInfo createPreview(Tuple item, boolean included, ThumbnailCreationInfo creationInfo) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "createPreview");
        }
        int idColIndex = item.getColIndexOrThrow("id");
        int itemPathColIndex = item.getColIndexOrThrow("item_path");
        int mediaTypeColIndex = item.getColIndexOrThrow("media_type");
        
        Long id = item.getLongField(idColIndex);
        String itemPath = item.getStringField(itemPathColIndex);
        String mediaType = item.getStringField(mediaTypeColIndex);

        if (itemPath.startsWith("file://")) {
            // Remove the "file://" prefix if present
            itemPath = itemPath.substring("file://".length());  
        }
        
        // Preview names follow the thumbnail naming ("<id>" or "<id>_excluded");
        // composePreviewFullName decides the directory.
        StringBuffer previewName = new StringBuffer();
        previewName.append(id);
        
        if (!included) {
            previewName.append("_excluded");
        }
        
        // Create a preview for the file. If we can create it, store the file 
        // name in the creationInfo
        String previewFullName = 
            ((GallavioMediaSyncSource)getSyncSource()).composePreviewFullName(previewName.toString());
        Dimension size = controller.getMediaUtils().getPreferredPreviewDimension();
        creationInfo.setFilePath(previewFullName);
        if(createThumbnail(mediaType, itemPath, size.getW(), size.getH(), false, creationInfo))
        {
            creationInfo.setFilePath("file://"+previewFullName);
        }
        
        return creationInfo;
    }
    
    /**
     * Fills the item with the metadata of the given file. The media type specific
     * metadata are filled by the media type plugin of the file.
     */
    @Override
    public final MetadataCommittedCallback fillItemWithMetadata(Tuple itemMetadata, File file,
            boolean newFile, boolean contentChanged) {
        
        // Fields that only a new file gets are reset here. Name, path, dates, size, dirty flags
        // and media type are refreshed on every call. The media type plugin fills the rest and
        // supplies the returned callback.
        int colIndex = 0;
        if (newFile) {
            colIndex = itemMetadata.getColIndexOrThrow("thumbnail_path");
            itemMetadata.setField(colIndex, "");
            colIndex = itemMetadata.getColIndexOrThrow("preview_path");
            itemMetadata.setField(colIndex, "");
            colIndex = itemMetadata.getColIndexOrThrow("item_remote_url");
            itemMetadata.setField(colIndex, "");
            colIndex = itemMetadata.getColIndexOrThrow("creation_date");
            // New files take their creation date from EXIF when available; see getCreationDate.
            itemMetadata.setField(colIndex, getCreationDate(file));
            colIndex = itemMetadata.getColIndexOrThrow("upload_content_status");
            itemMetadata.setField(colIndex, MediaMetadata.ITEM_NOT_UPLOADED);
            colIndex = itemMetadata.getColIndexOrThrow("synchronized");
            itemMetadata.setField(colIndex, 0L);
            colIndex = itemMetadata.getColIndexOrThrow("deleted");
            itemMetadata.setField(colIndex, 0L);
            colIndex = itemMetadata.getColIndexOrThrow("mime");
            itemMetadata.setField(colIndex, getMimeType(file));
            colIndex = itemMetadata.getColIndexOrThrow("parent_folder_id");
            itemMetadata.setField(colIndex, getParentFolderId());
        }
        // Both a new file and changed content mark the content dirty.
        if (newFile || contentChanged) {
            // There are changes that force to download the thumbnail, so set the 
            // dirty content status to true
            colIndex = itemMetadata.getColIndexOrThrow("dirty_content");
            itemMetadata.setField(colIndex, 1L);
        }
        colIndex = itemMetadata.getColIndexOrThrow("name");
        itemMetadata.setField(colIndex, file.getName());
        colIndex = itemMetadata.getColIndexOrThrow("item_path");
        itemMetadata.setField(colIndex, "file://" + file.getPath());
        colIndex = itemMetadata.getColIndexOrThrow("native_folder_name");
        // The file must have a parent directory, since getParentFile is dereferenced.
        itemMetadata.setField(colIndex, file.getParentFile().getName());
        colIndex = itemMetadata.getColIndexOrThrow("last_modified");
        // last_modified and modification_date both get the same local wall-clock value.
        itemMetadata.setField(colIndex, getModificationDate(file));
        colIndex = itemMetadata.getColIndexOrThrow("modification_date");
        itemMetadata.setField(colIndex, getModificationDate(file));
        colIndex = itemMetadata.getColIndexOrThrow("size");
        itemMetadata.setField(colIndex, file.length());
        colIndex = itemMetadata.getColIndexOrThrow("dirty");
        // This status may be changed to false by the caller
        itemMetadata.setField(colIndex, 1L);
        colIndex = itemMetadata.getColIndexOrThrow("item_remote_dirty");
        // This status may be changed to true by the caller
        itemMetadata.setField(colIndex, 0L);
        colIndex = itemMetadata.getColIndexOrThrow("media_type");
        // The media type is chosen among this plugin's SAPI media types, and the plugin for that
        // type must exist.
        String mediaType = MediaTypePluginManager.getFileMediaType(file, getSapiMediaTypes());
        itemMetadata.setField(colIndex, mediaType);
        
        return MediaTypePluginManager.getMediaTypePlugin(mediaType).fillItemWithMetadata(itemMetadata, file, newFile, 
                contentChanged, this);
    }
    
    /**
     * Create a thumbnail of a File.
     * @param mediaType the media type of the file
     * @param fileName the name of the file
     * @param width the desired width of the thumbnail
     * @param height the desired height of the thumbnail
     * @param cropImage if true the image is cropped
     * @param creationInfo the ThumbnailCreationInfo that is updated with the file size if the
     *                     thumbnail is created
     * @return true if the thumbnail was created
     */
    protected boolean createThumbnail(String mediaType, String fileName, int width, int height, boolean cropImage, ThumbnailCreationInfo creationInfo) {
        MediaUtils mediaUtils = PlatformFactory.createMediaUtils();
        MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);
        return mediaTypePlugin.createThumbnail(mediaUtils, fileName, width, height, cropImage, creationInfo);
    }
    
    /**
     * Gets the number of items to import on the first scan of this source. By default
     * no items will be imported.
     * @return the number of items to import
     */
    public NumberOfItemToImport getNumberOfItemsToImportOnFirstScan() {
        return NumberOfItemToImport.createInstanceForNoItems();
    }
    
    /**
     * Gets a cursor representing all items belonging to other users
     * that are labeled with the label <code>labelId</code>
     * @return the cursor, or null if the query fails
     */
    public CursorQueryResult getItemsOfOtherUsersForLabel(long labelId) {

        // Returns null on failure. Both tables are opened and not closed here. The label id goes
        // into the SQL as a number, and the username is escaped for double quotes.
        Log.debug(TAG_LOG, () -> "Get items of other users for label " + labelId + " and source " + getTag());
        CursorQueryResult cursor = null;

        String ownerUsername = new ProfileHelper(controller).getProfileModel().getUserid();

        final String itemIdColumnName = "id";
        final String[] projection = new String[] { itemIdColumnName };
        try {
            // Get the metadata table data
            SQLiteTable table = (SQLiteTable) getMetadataTable();
            table.open();
            SQLiteTable labelsMemberShipTable = (SQLiteTable)controller.getLabels().getLabelsMemberShipTable();
            labelsMemberShipTable.open();
            StringBuffer selection = new StringBuffer()
                .append("(")
                .append(String.format("%s.%s",table.getName(),"owner" ))
                .append(" <> NULL ")
                .append(" OR ")
                .append(String.format("%s.%s",table.getName(),"owner" ))
                .append(String.format(" <> \"%s\") ", escapeSqlString(ownerUsername)))
                .append(" AND ")
                .append(String.format("%s.%s",table.getName(),"guid"))
                .append(" IN (SELECT ")
                .append(String.format("%s.%s",labelsMemberShipTable.getName(),"item_guid"))
                .append(" FROM ")
                .append(String.format( " %s ", labelsMemberShipTable.getName()))
                .append(" WHERE ")
                .append(String.format("%s.%s",labelsMemberShipTable.getName(),"label_id"))
                .append(String.format(" = %s) ",labelId));
            // Only the id column is selected, matching the sub-schema built from the same
            // projection.
            Cursor c = table.rawQuery(new String[]{table.getName() + ".id"  },
                    null,
                    selection.toString(),
                    null,
                    table.getName(),
                    null,
                    null,
                    null,
                    null,
                    true
            );
            cursor = new CursorQueryResult(c, table.getSchema().createSubSchema(projection));
        } catch (Exception e) {
            Log.error(TAG_LOG, () -> "Error querying the DB to get the items of the other users " +
                    "for a specific label", e);
        }
        return cursor;
    }

    @Override
    public CursorQueryResult getItemsWithSameCreationDate(DateTime creationDate) {
        Log.debug(TAG_LOG, () -> "Loading items with same creation date: " + creationDate.getMillis());
        Cursor c = null;

        String ownerUsername = new ProfileHelper(controller).getProfileModel().getUserid();

        SQLiteTable table = (SQLiteTable) getMetadataTable();
        final String tableName = table.getName();

        // Matches items with no owner or owned by the current user, whose creation_date equals the
        // given millis exactly.
        StringBuilder condition = new StringBuilder()
                .append("(")
                .append(String.format("%s.%s",tableName,"owner" ))
                .append(" IS NULL ")
                .append(" OR ")
                .append(String.format("%s.%s",tableName,"owner" ))
                .append(String.format(" = \"%s\") ", escapeSqlString(ownerUsername)))
                .append(" AND ")
                .append(String.format("%s.%s",tableName,"creation_date"))
                .append(" = ")
                .append(creationDate.getMillis());

        StringBuilder orderBy = new StringBuilder()
                .append(String.format("%s.%s DESC",tableName,"creation_date"));

        try {
            table.open();
            c = table.rawQuery(
                    null,
                    null,
                    condition.toString(),
                    null,
                    tableName,
                    null,
                    null,
                    orderBy.toString(),
                    null,
                    true
            );
        } catch (Exception t) {
            Log.error(TAG_LOG, () -> "Failed to attach table", t);
        }
        return new CursorQueryResult(c, table.getSchema());
    }

    /**
     * Escapes a value to be put inside a double quoted SQL string.
     */
    private static String escapeSqlString(String value) {
        // Doubles embedded double quotes, for example ab"c becomes ab""c. Null stays null, and
        // String.format then prints it as "null".
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Gets the labels of this source, if this source plugin supports labels.
     * The content of the returned cursor will depend on the requested labels types: {@link Labels.LabelTypes.USER},
     * {@link Labels.LabelTypes.DEFAULT_CROSS_APP}, {@link Labels.LabelTypes.CROSS_APP}, {@link Labels.LabelTypes.PURCHASED},
     * {@link Labels.LabelTypes.SHARED}, {@link Labels.LabelTypes.FAMILY}.
     * @param labelType the type of label to look for
     * @param sortMap a map of the form (columnName, sortDescentingFlag) indicating the order to use
     * @param limit the maximum number of records to return.
     * @param showAll flag indicating if all metadata must be taken or not 
     *        (example: with withCount to false: 
     *              label 1 -> 0 items
     *              label 2 -> 1 item
     *        with withCount to true:
     *              label 1 -> full cover (in case of generic labels) or full thumbnails 
     *                         (in case of media labels)
     *              label 2 -> full cover (in case of generic labels) or full thumbnails 
     *                         (in case of media labels)    
     * @param itemId the id of the item for which to sort the labels. If -1 no item id is used.
     * @return the cursor to read the labels. Make sure to close it once done with it.
     */
    @Override
    public CursorQueryResult getLabelsForSource(String[] labelType,  LinkedHashMap<String, Boolean> sortMap,
            String limit, boolean showAll, long itemId) {

        //get labels for this source
        Cursor c = null;
        Labels labels = controller.getLabels();
        final SQLiteTable labelsTable = (SQLiteTable) labels.getTable();
        final SQLiteTable labelsMembershipTable = (SQLiteTable)labels.getLabelsMemberShipTable();
        final String labelsTableName = labelsTable.getName();

        // Labels builds the selection. The query groups by label_id, so each label appears once.
        final String selection = labels.createMembershipAndMetadataSelection(labelType, getLabelType(), showAll, itemId);

        try {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, () -> "Loading labels for source " + getTag());
            }
            labelsTable.open();
            labelsMembershipTable.open();
            // The labels and membership tables are joined. The sort order comes from sortMap, and
            // limit is passed through as given.
            c = labelsTable.rawQuery(
                    null,
                    null,
                    selection,
                    null,
                    labelsTableName + ", " + labelsMembershipTable.getName(),
                    labelsMembershipTable.getName() + ".label_id",
                    null,
                    Labels.computeSortOrder(labelsTableName, sortMap),
                    limit,
                    true
            );
            c.moveToFirst();
        } catch (Exception t) {
            Log.error(TAG_LOG, () -> "Failed to attach table", t);
        } finally {
            labelsTable.close();
            labelsMembershipTable.close();
        }

        return new CursorQueryResult(c, labelsTable.getSchema());
    }

    /**
     * The date comes from EXIF DateTime when present, otherwise from the file's last-modified
     * time. EXIF "YYYY:MM:DD HH:MM:SS" becomes "YYYYMMDDTHHMMSS" once colons and quotes are
     * removed and the space is turned into "T".
     */
    private Object getCreationDate(File file) {
        long creationDate = file.lastModified();
        try {
            // Check whether the creation date is present in the EXIF metadata of the file
            ExifInterface exif = new ExifInterface(file.getPath());
            if (exif != null && exif.getAttribute(ExifInterface.TAG_DATETIME) != null)
            {
                StringBuffer dateString = new StringBuffer(exif.getAttribute(ExifInterface.TAG_DATETIME));
                dateString = new StringBuffer(StringUtil.replaceAll(dateString.toString(), ":", ""));
                dateString = new StringBuffer(StringUtil.replaceAll(dateString.toString(), "'", ""));
                dateString = new StringBuffer(StringUtil.replaceAll(dateString.toString(), " ", "T"));
                Calendar cal = DateUtil.parseDateTime(dateString.toString());
                
                // The milliseconds part is stripped
                cal.set(Calendar.MILLISECOND, 0);
                
                creationDate = cal.getTime().getTime();
            }
        } catch (Exception e) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Unable to extract EXIF creation date info from local file " + file.getPath());
            }
        } catch (StackOverflowError e) {
            // Parsing the EXIF creation date of some images can overflow the stack. In this
            // case a message is logged and the EXIF creation date is ignored
            if (Log.isLoggable(Log.TRACE)) {
                Log.debug(TAG_LOG, "Unable to extract EXIF creation date info from local file " + file.getPath());
            }
        }
        
        // A creation date below the limit is considered invalid, so the file
        // modification date is used instead
        if(creationDate < INVALID_CREATION_DATE_LIMIT){
        	creationDate = file.lastModified();
        }
        
        return creationDate;
    }
    
    private Long getModificationDate(File file) {
        long modificationDate = file.lastModified();
        // Shifts the UTC epoch millis by the default zone's offset at that instant, daylight
        // saving included, so the stored value is local wall-clock millis. For example, an offset
        // of +1h adds 3,600,000.
        return modificationDate + TimeZone.getDefault().getOffset(modificationDate);
    }
    
    private String getMimeType(File file) {
        MimeTypeMap mimeMap = PlatformFactory.createMimeTypeMap();
        String extension = mimeMap.getFileExtensionFromUrl(file.getName());
        return mimeMap.getMimeTypeFromExtension(extension);
    }
    
    private Long getParentFolderId() {
        Folder offlineFolder = getFolders().retrieveOfflineFolder();
        
        Long folderId;
        // -1 marks the absence of an offline folder.
        if (offlineFolder != null) {
            folderId = offlineFolder.getId();
        } else {
            // No offline folder available, use an invalid id
            folderId = -1L;
        }
        return folderId;
    }
    
    /**
     * Empty by default. The returned vector becomes the monitored directories list and is later
     * added to.
     */
    public Vector<String> getDirectoriesToScan() {
        return new Vector<String>();
    }
    
    public Vector<String> getDirectoriesToMonitor() {
        if(monitoredDirectories == null) {
            monitoredDirectories = getDirectoriesToScan();

            Table mediaMetadata = getMetadataTable();
            QueryResult iterator = null;
            try {
                mediaMetadata.open();
                QueryFilter queryFilter = new QueryFilter();
                String[] projection = new String[] { "name" ,
                        "size",
                        "item_path"};
                queryFilter.setProjection(projection);
                iterator = mediaMetadata.query(queryFilter);
                while (iterator.hasMoreElements()) {
                    Tuple currentItem = iterator.nextElement();
                    addToMonitoredDirectoryForItem(currentItem);
                }
            } catch (IOException e) {
                /* Ignore error */
            } finally {
                if(iterator != null) {
                    try {
                        iterator.close();
                    } catch (Exception e) { }
                }
                try {
                    mediaMetadata.close();
                } catch (Exception e) { }
            }
        }
        return monitoredDirectories;
    }

    private void addToMonitoredDirectoryForItem(Tuple item) {
        int itemPathColIndex = item.getColIndexOrThrow("item_path");
        String itemPath = item.getStringFieldOrNullIfUndefined(itemPathColIndex);
        if (itemPath != null && itemPath.startsWith("file://")) {
            File itemFile = new File(itemPath.replace("file://", ""));
            addParentToMonitoredDrectory(itemFile, false);
        }
    }
    
    public void addParentToMonitoredDrectory(File file) {
        addParentToMonitoredDrectory(file, true);
    }
    
    /**
     * A file counts as already monitored when its canonical legacy-emulated path equals some
     * monitored directory joined with the file's name. Otherwise its parent is added, but only if
     * the file exists. Precondition: monitoredDirectories must already be filled by
     * getDirectoriesToMonitor.
     */
    private void addParentToMonitoredDrectory(File file, boolean addAlsoAsFileNotational) {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Finding parent of " + file.getPath() + file.getName() + " and adding to monitored directories");
        }
        String newEntry;
        try {
            newEntry = MediaMetadataUtils.convertToLegacyEmulatedPath(file.getCanonicalPath());
            // If the parent directory is already monitored don't add it
            boolean alreadyPresent = false;
            for (String currentMonitoredDirectory : monitoredDirectories) {
                // Build the full path by appending the name of the file to simulate this is an 
                // item's path
                String currentMonitoredDirectoryFull = new File(currentMonitoredDirectory, file.getName()).getCanonicalPath();
                                
                String currentNotationFull = MediaMetadataUtils.convertToLegacyEmulatedPath(currentMonitoredDirectoryFull);
                
                alreadyPresent = newEntry.equals(currentNotationFull);

                if (alreadyPresent) {
                    break;
                }
            }
            if (!alreadyPresent && file.exists()) {
                monitoredDirectories.add(file.getParent());
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Failed to add monitored directory", e);
        }
    }
    
    protected String checkDirectory(File directory) {
        // Returns null for a null directory or one that cannot be created; otherwise returns its
        // path.
        if (directory == null || !ensureDirectoryCreation(directory)) {
            return null;
        } else {
            return directory.getPath();
        }
    }

    protected boolean ensureDirectoryCreation(File directory) {
        if(!directory.exists()) {
            return directory.mkdirs();
        }
        return true;
    }
    
    @Override
    public HashMap<String, Long> getGuidsIdsMapping() {
        // Items without a guid are skipped. If a guid appears twice, the id read last wins.
        HashMap<String, Long> result = new HashMap<String, Long>();

        Table mediaTable = getMetadataTable();
        QueryResult iterator = null;
        try {
            mediaTable.open();
            QueryFilter queryFilter = mediaTable.createQueryFilter();
            queryFilter.setProjection(new String[] { "id",
                    "guid" });
            iterator = mediaTable.query(queryFilter);
            while (iterator != null && iterator.hasMoreElements()) {
                Tuple currentItem = iterator.nextElement();
                
                int guidColIndex = currentItem.getColIndexOrThrow("guid");
                String guid = currentItem.getStringFieldOrNullIfUndefined(guidColIndex);
                if (guid != null) {
                    int idColIndex = currentItem.getColIndexOrThrow("id");
                    long id = currentItem.getLongField(idColIndex);
                    result.put(guid, id);
                }
            }
        } catch (IOException e) {
            Log.error(TAG_LOG, "Cannot retrieve item id", e);
        } finally {
            if(iterator != null) {
                iterator.close();
            }
            try {
                mediaTable.close();
            } catch (IOException e) {

            }
        }
        return result;
    }

    public LocalUpdateDetectionPolicy getSourceLocalUpdateDetectionPolicy() {
        return new UniversalLocalUpdateDetectionPolicy();
    }
    
    public LocalTwinDetectionPolicy getSourceLocalTwinDetectionPolicy() {
        return new DefaultLocalTwinDetectionPolicy();
    }
    
    /**
     * Simply create an instance of LabelsView
     */
    @Override
    public LabelsView createSourceLabelsView() {
        final Bundle args = new Bundle();
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());
        // Display both the default/global labels and the shared labels
        args.putStringArray("EXTRA_LABELS_VIEW_ORIGINS",
                new String[] { Labels.Origin.DEFAULT.toString(), Labels.Origin.SHARED.toString() });

        LabelsFragment fragment = new LabelsFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public SourceSelectionView createSourceSelectionView() {
        final Bundle args = new Bundle();
        args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", getId());
        SourceSelectionFragment fragment = new  SourceSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Gets the list of provider URIs related to the medias handled by the plugin. It can be empty 
     * if the plugin does not need the corresponding device provider entries.
     * @return the URIs as a vector.
     */
    public Vector<Uri> getProviderUris() {
        Vector<Uri> uris = new Vector<Uri>();
        
        // Unlike getLabelCoverMediaType, this assumes getSapiMediaTypes is non-null. Types whose
        // plugin has no provider URI add nothing.
        for (String mediaType : getSapiMediaTypes()) {
            MediaTypePlugin mediaTypePlugin = MediaTypePluginManager.getMediaTypePlugin(mediaType);
            Uri mediaProviderUri = (Uri) mediaTypePlugin.getMediaProviderUri();
            if (mediaProviderUri != null) {
                uris.add(mediaProviderUri);
            }
        }
        
        return uris;
    }

    @Override
    public ContentResolver getContentResolver() {
        return new RefreshablePluginContentResolver(this, controller, getAppContext());
    }

    @Override
    public String[] createDataProjection() {
        return new String[] {
                "_id",
                "media_type"
        };
    }

    @Override
    public Map<String, String> createDataProjectionMap() {
        Map<String, String> projectionMap = new HashMap<String, String>();
        // Exposes the table's id column under the name "_id".
        projectionMap.put("_id", 
                "id AS _id");
        projectionMap.put("media_type",
                "media_type");
        return projectionMap;
    }
    
    /**
     * If returns not null the persisted items on the content provider will be sorted accordingly to
     * the returned sorted string.
     * @return the sort order string
     */
    public String computeSortOrder() {
        return null;
    }
    
    /**
     * Gets the widget used to navigate artists. Not provided by default.
     * @return the widget, null by default
     */
    @Override
    public Widget createArtistsWidget() {
        return null;
    }
    
    /**
     * Gets the default directory to store elements of this type.
     * @return the directory
     */
    @Override
    public abstract String getDefaultStoreToDirectory(); 
            
    protected long getMaxItemSize() {
        return 0;
    }
    
    @Override
    public boolean isMedia() {
        return true;
    }
}
