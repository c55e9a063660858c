package com.gallavio.client.source;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EmptyQueryResult;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.NoItemPlayer;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginConfig;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.LabelsView;
import com.gallavio.client.ui.view.SourceSelectionView;
import com.gallavio.platform.DeviceInfo;
import com.gallavio.sapisync.SapiRemoteItemsRetriever;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sapisync.source.SapiSyncSource;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncAnchor;
import com.gallavio.sync.SyncSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.joda.time.DateTime;

/**
 * Base class for a refreshable source. It holds the identity (id and tag), the localized labels,
 * the UI position, the sync source and the item player. Subclasses supply the config, the sync
 * source, the views and the metadata. Most optional features default to "not supported", meaning
 * false, null or an empty result.
 */
public abstract class SourcePlugin implements RefreshablePlugin {

    // Used to identify the source
    private String tag = "";

    // Used to identify the source
    private int id = 0;

    // The source name
    private String label = null;

    // Text of the bottom bar
    private String bottomBarLabel;

    // Used for accessing the sources
    private SyncSource syncSource;

    // Position in the UI
    private int uiSourceIndex;

    // Used for accessing the controller
    protected Controller controller;

    // Used for preferences
    protected Configuration configuration;

    // Used for labels and messages
    protected Localization localization;

    // Used for customization parameters
    protected Customization customization;

    // Device Info
    protected DeviceInfo devInfo;

    // The configuration of this plugin
    private RefreshablePluginConfig config;

    // The player used for this source.
    private ItemPlayer player;

    // Whether this source is to be added to the navigation bar
    private boolean addToNavigationBar = true;

    /**
     * Only id and tag are set here. Every other field keeps its default (null, 0 or true) until
     * init runs.
     */
    public SourcePlugin(int id, String tag) {
        this.id  = id;
        this.tag = tag;
    }

    /**
     * The order matters. The controller, localization, customization and configuration fields are
     * set first. Only then are the labels, device info and position read from them, and the
     * subclass hooks run. Those hooks can use these protected fields.
     */
    public void init(Controller c) {
        controller      = c;
        localization    = c.getLocalization();
        customization   = c.getCustomization();
        configuration   = c.getConfiguration();
        devInfo         = configuration.getDeviceInfo();
        label           = localization.getLanguageWithSource("type", getTag());
        bottomBarLabel  = c.getLocalization().getLanguageWithSource("bottom_bar_label", getTag());
        // If the customization defines no order, the position is the id. See getSourcePosition.
        uiSourceIndex   = getSourcePosition(getTag(), customization);

        // Initialize the refreshable plugin
        SourceConfig pluginConfig = createSourceConfig();
        // The same SourceConfig instance is passed to both the plugin config and the sync source.
        this.config               = setupSourcePluginConfig(pluginConfig);

        // Init the syncSource
        syncSource = setupSyncSource(pluginConfig);
        
        // The player is created last, so createItemPlayer sees every field already set. The
        // default NoItemPlayer receives the configuration.
        player = createItemPlayer();
    }
    
    protected Folders getFolders(){
        return controller.getRefreshablePluginManager().getFoldersSource().getFolders();
    }

    public String getBottomBarLabel() {
        return bottomBarLabel;
    }

    public Collection<ExtensionsFilter> getExtensionsFilters() {
        return Collections.<ExtensionsFilter>emptyList();
    }

    public String getTag() {
        return tag;
    }

    public int getId() {
        return id;
    }

    public RefreshablePluginConfig getConfig() {
        return this.config;
    }

    public void setConfig(RefreshablePluginConfig config) {
        this.config = config;
    }

    /**
     * This is only an alias for isMedia.
     */
    @Deprecated
    public boolean getIsMedia() {
        return isMedia();
    }

    public boolean isAddToNavigationBar() {
        return addToNavigationBar;
    }

    protected ItemPlayer createItemPlayer() {
        return new NoItemPlayer(this, configuration);
    }

    public ItemPlayer getItemPlayer() {
        return this.player;
    }


    /**
     * Check whether the file can be played with this source player.
     */
    public boolean isItemPlayable(FileLocation location) {
        // The default ignores location and answers for the whole source.
        return isSourcePlayable();
    }

    /**
     * Set the position of the source in the UI
     * @param uiSourceIndex
     */
    public void setUiSourceIndex(int uiSourceIndex) {
        this.uiSourceIndex = uiSourceIndex;
    }

    /**
     * Get the position of the source in the UI
     * @return
     */
    public int getUiSourceIndex() {
        return uiSourceIndex;
    }

    public void setSyncSource(SyncSource syncSource) {
        this.syncSource = syncSource;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }

    /**
     * Retrieves an instance of the {@link#SapiRemoteItemsRetriever} interface for the type of source that is specified.
     * In case the concrete SyncSource implementation does not implement such interface this method will return null.
     * @return {@link#SapiRemoteItemsRetriever}
     */
    public SapiRemoteItemsRetriever getSapiRemoteItemsRetriever() {
        // Only a SapiSyncSource can produce a retriever. Any other sync source, or none (before
        // init or after setSyncSource(null)), gives null. Each call builds a new retriever and a
        // new SapiSyncHandler from the singleton controller's configuration, not from the
        // configuration field.
        if (syncSource instanceof SapiSyncSource) {
            return ((SapiSyncSource) syncSource).createSapiRemoteItemsRetriever(new SapiSyncHandler(Controller.getInstance().getConfiguration()));
        }

        return null;
    }

    /**
     * Retrieves an instance of ThumbnailsNameProvider
     * @return {@link#ThumbnailsNameProvider}
     */
    public ThumbnailsNameProvider getThumbnailsNameProvider() {
        // The sync source itself is the provider when it is a SapiSyncSource; otherwise the result
        // is null.
        if (syncSource instanceof SapiSyncSource) {
            return (SapiSyncSource)syncSource;
        }

        return null;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isWorking() {
        // The plugin counts as working only while a sync source is set. If setupSyncSource returns
        // null, the plugin is not working.
        return syncSource != null;
    }

    /**
     * Converts a requested refresh direction to a sync mode
     * @param direction a refresh direction (0 or 1)
     * @return the corresponding sync mode
     */
    public int prepareRefresh(int direction) {
        int mode;
        // Only directions 0 and 1 are accepted. For example, prepareRefresh(1) returns 203, and
        // prepareRefresh(2) throws IllegalArgumentException.
        switch(direction) {
            case 0:
                mode = 205;
                break;
            case 1:
                mode = 203;
                break;
            default:
                throw new IllegalArgumentException("Invalid refresh direction " + direction);
        }
        return mode;
    }

    /**
     * Reset the source. This means resetting the sync anchor and the last sync status.
     */
    public void reset() {
        // Each part is optional. Without a sync source or anchor, only the status is reset.
        // Without a config, only the anchor is reset.
        SyncSource src = getSyncSource();
        if (src != null) {
            SyncAnchor anchor = src.getSyncAnchor();
            if (anchor != null) {
                anchor.reset();
            }
        }
        RefreshablePluginConfig config = getConfig();
        if (config != null) {
           config.setLastSyncStatus(128);
           // The new status is written through save in the same call.
           config.save();
        }
    }

    public boolean supportsEmptyItems() {
        return true;
    }

    public boolean supportsExcludedItems() {
        // By default every source supports excluded items
        return true;
    }

    public QueryResult getItemsWithSameCreationDate(DateTime creationDate) {
        return new EmptyQueryResult();
    }

    /**
     * Delegates to getLabelsForSource(String [] labelTypes, LinkedHashMap<String, Boolean> sortOrderAsc, String filterText, boolean labelTypesAreExclusive, long labelGuid)
     * with a single sort column and no label guid.
     */
    public QueryResult getLabelsForSource(String [] labelTypes, String sortOrder, boolean sortAsc, String filterText, boolean labelTypesAreExclusive) {
        // LinkedHashMap keeps insertion order, so this single entry is the only sort column. -1
        // means the label guid is ignored.
        LinkedHashMap<String, Boolean> sortOrderMap = new LinkedHashMap<String, Boolean>();
        sortOrderMap.put(sortOrder, sortAsc);
        return getLabelsForSource(labelTypes, sortOrderMap, filterText, labelTypesAreExclusive, -1);
    }

    /**
     * @param sortOrderAsc maps sortOrder (key) to sortAsc (value)
     * @param labelGuid if -1 parameter will be ignored
     */

    public QueryResult getLabelsForSource(String [] labelTypes, LinkedHashMap<String, Boolean> sortOrderAsc, String filterText, boolean labelTypesAreExclusive, long labelGuid) {
        return new EmptyQueryResult();
    }

    public boolean hasLabelsWithOrigin(Labels.Origin origin) {
        // This queries labels of just this origin type, sorted by _id ascending, with "1" as the
        // filter text. Only whether at least one row comes back matters, and the result is closed
        // before returning.
        QueryResult res = getLabelsForSource(new String[] {origin.toString()}, "_id", true, "1", false);
        // The base five-argument getLabelsForSource returns an empty result, so this is false
        // unless a subclass overrides it.
        boolean result = res.hasMoreElements();
        res.close();
        return result;
    }

    /**
     * Gets the list of media type of this source supported for each localID
     * @return {@link Vector<String>}
     */
    abstract public Vector<String> getSupportedOrigins();

    /**
     * Gets the source specific upload widget.
     * @return {@link Widget}
     */
    abstract public Widget createSourceSelectiveUploadWidget();

    /**
     * Checks if the source is playable
     * @return {@link boolean}. True if the source is playable, false otherwise.
     */
    public boolean isSourcePlayable() {
        return false;
    }
    
    /**
     * Returns the mapping between Guids and item Ids
     * @return {@link HashMap<String,Long>}
     */
    abstract public HashMap<String,Long> getGuidsIdsMapping();

    /**
     * This method creates a new detailed view of the source with the default sorting order.
     * @return a new instance of the source view.
     */
    public abstract MediaOrderedView createDetailedMediaOrderedView(Table metadataTable);

    /**
     * This method creates a new detailed view of the source passing a specific
     * sorting order. If the view doesn't support this sorting order the default one is used.
     * @return a new instance of the source view.
     */
    public MediaOrderedView createDetailedMediaOrderedView(Table detailedMetadataTable, ThumbnailsGridViewController.ViewOrder viewOrder) {
        // The default ignores viewOrder and falls back to the default order.
        return createDetailedMediaOrderedView(detailedMetadataTable);
    }
    /**
     * This method creates a new detailed view of the source prepared for the label items.
     * @return a new instance of the source view for labels.
     */
    public MediaOrderedView createDetailedMediaOrderedViewForLabelItems(Table detailedMetadataTable) {
        // By default, label items use the same view as the whole source.
        return createDetailedMediaOrderedView(detailedMetadataTable);
    }

    /**
     * Returns the Content Resolver used by the source plugin.
     * @return the content resolver
     */
    abstract public ContentResolver getContentResolver();

    /**
     * Returns the media type of the label covers for this source
     * @return {@link String}
     */
    abstract public String getLabelCoverMediaType();

    /**
     * The layout (grid, list...) the views of this source start with.
     */
    abstract public ThumbnailsGridView.LayoutType getLayoutTypeDefault();

    /**
     * The directory for the temporary files of this source.
     */
    abstract public String getTempDirectory();

    /**
     * The directory items of this source are saved to unless the user picks another.
     */
    abstract public String getDefaultStoreToDirectory();

    /**
     * Returns the source item preview downloader
     * @return {@link ItemPreviewDownloader}
     */
    abstract public ItemPreviewDownloader createItemPreviewDownloader(Tuple item);

    /**
     * Creates the configuration of the plugin
     * @return an object containing all the relevant informations about the plugin
     */
    abstract protected RefreshablePluginConfig setupSourcePluginConfig(SourceConfig pluginConfig);

    /**
     * A null result leaves the plugin not working; see isWorking.
     */
    abstract protected SyncSource setupSyncSource(SourceConfig pluginConfig);

    /**
     * With no customized order, the position is the id. A tag found in the order gets its index. A
     * tag missing from the order gets sourcesOrder.length. For example, with {"a","b","c"}, tag
     * "b" gives 1 and tag "z" gives 3. All unlisted sources share that last index.
     */
    protected int getSourcePosition(String tag, Customization customization) {
        String[] sourcesOrder = customization.getRefreshablesOrder();
        if (sourcesOrder == null) {
            // There's no customization, so the order will be the same that is
            // defined by the source ids
            return id;
        } else {
            // Since the customization is not null we search the position of the
            // source in the array of customized sources.
            int i;
            for (i = 0; i < sourcesOrder.length; i++) {
                // The match is case-sensitive, and a null entry in sourcesOrder throws
                // NullPointerException.
                if (sourcesOrder[i].equals(tag)) {
                    return i;
                }
            }

            // In case we didn't find the source in the customized array we return
            // the array length, so the source is placed after the customized ones.
            return i;
        }
    }
    
    public MediaSourcePluginScanner getMediaScanner(){
        return null;
    }

    /**
     * Check if the source supports the preview when sharing items
     */
    public boolean supportPreviewsWhenSharingItems(){
        return false;
    }

    /**
     * Returns the media metadata.
     *
     * The interface is used to access for example the meta information of a picture item
     */
    public MediaMetadata getMediaMetadata() {
        return null;
    }

    /**
     * Create a {@link Widget} containing all the artists name.
     * @return the {@link Widget} containing all artists name or null if not applicable.
     */
    public Widget createArtistsWidget () {
        return null;
    }

    public abstract boolean haveTags();

    public abstract boolean haveGeolocalization();

    public abstract boolean hasFace();

    public Table getMetadataTable() {
        return null;
    }

    public boolean getForceSelectionOfDownloadLocation() {
        return false;
    }

    /**
     * When the source is located in a remote location this method returns a list of
     * column names to use for connecting source data with server data
     */
    public String[] createDataProjection() {
        return null;
    }

    /**
     * When the source is located in a remote location this method returns a map
     * of column names to use for connecting source data with server data with the
     * corresponding column names on the server
     */
    public Map<String,String> createDataProjectionMap() {
        return null;
    }

    public boolean isMedia() {
        return false;
    }

    public boolean getUseAsyncMetadataAdapter(){
        return false;
    }

    /**
     * Create and returns the LabelsView for the source
     * @return the LabelsView implementation for the source, null if not supported
     */
    public LabelsView createSourceLabelsView() {
        return null;
    }

    /**
     * Create and returns the SourceSelectionView for the source
     * @return the SourceSelectionView implementation for the source, null if not supported
     */
    public SourceSelectionView createSourceSelectionView() {
        return null;
    }

    /**
     * Get the table containing the local items that has been excluded from the sync.
     * @return the table containing the excluded local items
     */
    public Table getExcludedMetadataTable() {
        return null;
    }

    /**
     * init calls this once, before setupSourcePluginConfig and setupSyncSource, and passes the
     * result to both.
     */
    protected abstract SourceConfig createSourceConfig();

    public boolean shallCheckForUnprotectedItems() {
        return false;
    }

    public boolean getSupportsPostToFamilyHub() {
        return false;
    }
}
