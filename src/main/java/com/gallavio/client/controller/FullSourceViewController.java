package com.gallavio.client.controller;

import android.database.Cursor;

import com.gallavio.client.engine.DateRange;
import com.gallavio.client.engine.RefreshMessage;
import com.gallavio.client.engine.ServiceImportStatusChangedMessage;
import com.gallavio.client.monitor.MonitorReporterUtils;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.Service;
import com.gallavio.client.share.intent.ShareViaOptionsDialog;
import com.gallavio.client.share.link.CopyLink;
import com.gallavio.client.source.ContentResolver;
import com.gallavio.client.source.Device;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.Folder;
import com.gallavio.client.source.Folders;
import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.client.source.Labels;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.filters.ViewFilterFactory;
import com.gallavio.client.source.filters.ViewFilterManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.source.order.MediaOrderedView;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SaveToResultReceiver;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FolderViewBinder;
import com.gallavio.client.ui.view.FolderViewFactory;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.RefreshablePluginViewContainer;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.Size;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static com.gallavio.client.source.filters.ViewFilter.ID.ALREADY_UPLOADED;
import static com.gallavio.client.source.filters.ViewFilter.ID.ARTISTS;
import static com.gallavio.client.source.filters.ViewFilter.ID.DATE_RANGE;
import static com.gallavio.client.source.filters.ViewFilter.ID.DEVICE;
import static com.gallavio.client.source.filters.ViewFilter.ID.FAVORITE;
import static com.gallavio.client.source.filters.ViewFilter.ID.FILE_EXTENSION;
import static com.gallavio.client.source.filters.ViewFilter.ID.FOLDER;
import static com.gallavio.client.source.filters.ViewFilter.ID.FOLDER_TREE;
import static com.gallavio.client.source.filters.ViewFilter.ID.LABEL;
import static com.gallavio.client.source.filters.ViewFilter.ID.LOCAL_ONLY;
import static com.gallavio.client.source.filters.ViewFilter.ID.MEDIA_TYPE;
import static com.gallavio.client.source.filters.ViewFilter.ID.SERVICE;
import static com.gallavio.client.source.filters.ViewFilter.ID.SHARED;

/**
 * Controls the source view screen (or other screens that show a full source view)
 *
 * This class manages screens that show a full source, e.g. the main device's downloaded
 * media screen shows the full dataset in the downloaded source.
 *
 */
public abstract class FullSourceViewController extends ThumbnailsGridViewController
        implements FolderViewBinder, FolderViewFactory, BusMessageHandler {

    private static final String TAG_LOG = FullSourceViewController.class.getSimpleName();

    private Cursor metadata, foldersData;

    //
    // Views
    //
    protected FullSourceView view;

    /**
     * List of selected copyrighted items ids.
     */
    protected final Vector<Long> selectedCopyrightedItems = new Vector<Long>();

    protected RefreshablePlugin refreshablePlugin;

    /** List of item ids that cannot be selected because they are larger than the
     * max file size for a service. This information is cleared and reloaded
     * each time we click on the select all button.
     */
    private List<Long> unselectableItemsIds = new ArrayList<Long>();

    //
    // State tracking
    //
    private boolean registeredOnBus = false;

    //
    // Event handlers
    //
    private MetadataTableEventHandler metadataTableEventHandler;
    private MetadataTableBasicUpdater metadataUpdater;

    private FoldersTableEventHandler foldersTableEventHandler;
    private MetadataTableBasicUpdater foldersUpdater;

    private LabelMembershipTableEventHandler labelMembershipTableEventHandler;
    private MetadataTableBasicUpdater labelMembershipUpdater;

    private ItemPlayerStatusChangeMessageListener itemPlayerStatusChangeListener;
    private final AddToLabelHandler addToLabelHandler;
    private final RemoveFromLabelHandler removeFromLabelHandler;
    private final FamilyHubActionHandler familyHubActionHandler;
    private final SaveItemsHandler saveItemsHandler;
    private final Devices devices;

    private ViewFilterManager mViewFilterManager;
    private ViewFilterFactory mViewFilterFactory;

    /**
     * refreshablePlugin must be read from the view before the handlers are built and before
     * registerBusListenerIfNeeded, which reaches the metadata table through getDataTable.
     */
    public FullSourceViewController(ThumbnailsGridView view, Controller controller) {
        super(view, controller);

        // The view passed in must be a FullSourceView; the cast throws otherwise.
        this.view         = (FullSourceView)view;
        this.controller   = controller;
        this.localization = controller.getLocalization();
        this.customization = controller.getCustomization();

        refreshablePlugin = this.view.getRefreshablePlugin();
        addToLabelHandler = new AddToLabelHandler(refreshablePlugin, controller);
        removeFromLabelHandler = new RemoveFromLabelHandler(refreshablePlugin);

        familyHubActionHandler = new FamilyHubActionHandler(controller);
        saveItemsHandler = new SaveItemsHandler(refreshablePlugin, controller);
        devices = controller.getDevices();

        setDisplayManager(controller.getDisplayManager());

        registerBusListenerIfNeeded();

        mViewFilterManager = new ViewFilterManager();
        // createViewFilterFactory is abstract and called from this constructor, so overrides run
        // before the subclass's own field initializers and must not depend on them.
        mViewFilterFactory = createViewFilterFactory();
    }

    public void setDisplayManager(DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    /**
     * Initializes the view. Typically used when a screen is created.
     */
    @Override
    public void initView() {
        // Starts in browse mode with only metadata active; updateView then pulls both cursors.
        view.setMetadataActive(true);
        view.setFoldersActive(false);
        updateView();
    }

    /**
     * Populates the view with the metadata data found in the cursor
     */
    public abstract Cursor computeMetadata();

    /**
     * Populates the view with the folders data found in the cursor
     */
    public abstract Cursor computeFoldersData();

    /**
    * This method creates the {@link com.gallavio.client.source.order.MediaOrderedView} object to be used to
    * order the view for the items.
    */
    public MediaOrderedView createMediaOrderedView() {
        // Album and highlight labels use the label-item ordering and ignore getCurrentOrder.
        if(isFilteredByAlbumOrHighlight()) {
            return refreshablePlugin.createDetailedMediaOrderedViewForLabelItems(getDataTable());
        }
        return refreshablePlugin.createDetailedMediaOrderedView(getDataTable(), getCurrentOrder());
    }

    /**
     * Enters the multi-select mode and refreshes the folders view.
     */
    @Override
    protected void enterMultiSelectMode() {
        super.enterMultiSelectMode();
        // Folder views are bound disabled during multi-select, so they are refreshed to pick up
        // that state.
        refreshFoldersDataView();
    }

    public Table getDataTable() {
        return refreshablePlugin.getMetadataTable();
    }

    /**
     * Opens the selected item in the view.
     *
     * @param itemId the the item id of the item to be opened.
     */
    @Override
    protected void openItem(Long itemId) {
        // A null id is logged and the preview is not opened.
        if (itemId == null) {
            Log.error(TAG_LOG, () -> "Trying to open an item with null id");
            return;
        }

        Previewer previewer = new Previewer(refreshablePlugin, controller);

        ExtensionsFilter fileExtensionFilter = getFileExtensionFilter();
        String extension = null;
        // Without an extension filter the extension stays null.
        if (fileExtensionFilter != null) {
            extension = fileExtensionFilter.getExtensionsString();
        }

        QueryResultProvider queryResultProvider = getQueryResultProvider()
                .withFolderFilter(getFolderFilter())
                .withLabelFilter(getLabelFilter())
                .withServiceFilter(getServiceFilter())
                .withMediaTypeFilter(getMediaTypeFilter())
                .withFileExtensionFilter(extension)
                .withFavoriteSelectionNeeded(isFavoriteSelectionNeeded())
                .withSearchByShared(isFilteredByShared())
                .withSearchStringFilter(getSearchFilter(), getFilterFromSearch())
                .atItemId(itemId)
                .withArtist(getArtistFilter());
        queryResultProvider.setDateRangeFilter(getDateRangeFilter());

        // 1: not filtered, 2: filtered by label, 3: filtered by folder
        int filterType = -1;
        // Checks run in this order, so a view filtered by both label and folder reports 2. Filters
        // other than label and folder, such as service or search, leave -1.
        if(!isFiltered()) {
            filterType = 1;
        } else if(isFilteredByLabel()) {
            filterType = 2;
        } else if(isFilteredByFolder()) {
            filterType = 3;
        }

        previewer.open(queryResultProvider, filterType, view);
    }

    /**
     * Checks that all items are selected
     * @return true if the number of selected items is equal to the number of elements in the grid view.
     */
    public boolean areAllItemsSelected() {
        // Unselectable items count as selected, so after selectAllItems skips oversized items this
        // still reports true. Example: 10 items with 2 over the size limit gives 8 + 2 == 10.
        return getSelectedItemsCount() + unselectableItemsIds.size() == getMetadataSize();
    }

    /**
     * Get the number of items in the metadata.
     *
     * @return the number of metadata items.
     */
    public abstract int getMetadataSize();


    /**
     * Opens the selected folder. This method is called from the android view.
     *
     * @param view the folder view selected.
     */
    public void onFolderClicked(FolderView view) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onFolderClicked: " + view.getFolder() + " current device is " + getDeviceFilter());
        }

        // Folder clicks are ignored while multi-select is on, matching the disabled state set in
        // bindFolderView.
        if (!isMultiSelectEnabled()) {
            Folder folder = view.getFolder();
            // type 1 is the magic folder
            if (folder.getType() == 1L && getDeviceFilter() != null) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "this is a magic folder, setting device name:  " + getDeviceFilter());
                }
                // The device id is written into the clicked Folder object so backPressed and
                // filterOnFirstAvailableParent can later return to this device.
                folder.setDeviceName(getDeviceFilter().getDeviceId());
            }
            filter(folder);
        }
    }

    /**
     * In addition to what the base class does, here we also update the remote
     * status of the item.
     * @param itemView the view to check
     */
    @Override
    protected void checkAndSelectItem(ThumbnailView itemView) {

        // The base selection runs first; the remote status update is skipped when there is no
        // plugin or content resolver.
        super.checkAndSelectItem(itemView);

        // Check that the remote version file exists and if not update the remote status
        if (refreshablePlugin != null) {
            ContentResolver contentResolver = refreshablePlugin.getContentResolver();
            if (contentResolver != null) {
                contentResolver.updateRemoteStatus(itemView.getItem(), getDataTable());
            }
        }
    }

    /**
     * Computes the title that should be set as action bar title
     * based on what's the current filtering
     * @return the title
     */
    protected String computeActionBarTitle() {
        String title;
        // Precedence is: root folder, then any non-search filter, then multi-select, then the app
        // name. A search-only filter therefore falls through to the multi-select or default title.
        if (isFilteredByRootFolder()) {
            title = computeFilteredByFolderActionBarTitle();
        } else if (isFiltered() && !isFilteredBySearch()) {
            title = computeFilteredActionBarTitle();
        } else if (isMultiSelectEnabled()) {
            Log.debug(TAG_LOG, "We are in multi-select mode");
            title = getActionBarTitleStringWithMultiSelectEnabled();
        } else {
            title = getDefaultTitle();
        }
        return title;
    }

    private String computeFilteredByFolderActionBarTitle() {
        String actionBarTitle;
        if (getDeviceFilter() == null) {
            Log.debug(TAG_LOG, "We are in folder mode with the root folder , no device selected");
            actionBarTitle = localization.getLanguage("actionbar_action_folders");

            if (isMultiSelectEnabled()) {
                Log.debug(TAG_LOG, "We are in multi-select mode into folder mode");
                actionBarTitle = getActionBarTitleStringWithMultiSelectEnabled();
            }

        } else {
            // With a device filter the device description is shown even in multi-select mode,
            // unlike the root-folder case above.
            actionBarTitle = getDeviceFilter().getDeviceDescription();
        }
        return actionBarTitle;
    }

    private String computeFilteredActionBarTitle() {
        String actionBarTitle;

        ViewFilter activeFilter = getActiveViewFilter();
        if (activeFilter != null) {
            actionBarTitle = activeFilter.getActionBarTitle(localization);

            // In multi-select the selection count replaces the filter's own title.
            if (isMultiSelectEnabled()) {
                actionBarTitle = getActionBarTitleStringWithMultiSelectEnabled();
            }
        } else {
            actionBarTitle = getDefaultTitle();
        }
        return actionBarTitle;
    }

    private String getDefaultTitle() {
        return localization.getLanguage("app_name");
    }

    protected String getActionBarTitleStringWithMultiSelectEnabled() {
        String actionBarTitle;
        // Multi-select is enabled. Change title.
        int count = getSelectedItemsCount();
        // Every ${N} in the localized string is replaced by the count, e.g. 3 selected items put
        // "3" in place of ${N}.
        if(count > 0) {
            actionBarTitle = StringUtil.replaceAll(localization.getLanguage("actionbar_items_selected"),
                                                   "${N}", String.valueOf(count));
        } else {
            actionBarTitle = localization.getLanguage("actionbar_select_items");
        }
        return actionBarTitle;
    }

    /**
     * Deselects all items and clear the list of selected items.
     */
    @Override
    public void unselectAllItems() {
        unselectableItemsIds.clear();
        selectedCopyrightedItems.clear();
        super.unselectAllItems();
    }

    /**
     * Select all the selectable items in the view and tells the user when
     * some items could not be selected because of their size.
     */
    @Override
    public void selectAllItems() {
        // Rebuilds the selection from scratch. isItemSelectable returns null for a selectable id
        // and non-null otherwise, and those ids go to unselectableItemsIds so areAllItemsSelected
        // still balances.
        selectedItemsIds.clear();
        unselectableItemsIds.clear();
        MediaSetView mediaSetView = getMetadataMediaSetView();
        for (int i=0;i<mediaSetView.getCount();++i) {
            Long id = mediaSetView.getItemAt(i);
            if(isItemSelectable(id) == null) {
                selectedItemsIds.add(id);
            } else {
                unselectableItemsIds.add(id);
            }
        }
        // True exactly when at least one item was unselectable. ${MAX_SIZE} in the message is
        // replaced by the plugin's max item size, formatted with the localized MB/GB units.
        if(mediaSetView.getCount() != selectedItemsIds.size()) {
            String message = localization.getLanguageWithSource("multiselect_all_cannot_select_for_size", refreshablePlugin.getTag());
            String MAX_SIZE_VARIABLE = "${MAX_SIZE}";
            message = StringUtil.replaceAll(message, MAX_SIZE_VARIABLE,
                    StringUtil.getFormattedSize(
                            refreshablePlugin.getConfig().getMaxItemSize(),
                            localization.getLanguage("accountsettings_unitsMB"),
                            localization.getLanguage("accountsettings_unitsGB")));
            displayManager.showMessage((Screen)view.getContainerUiScreen(), message);
        }
        // The selection count must be updated before the refresh, which also recomputes the action
        // bar title from that count.
        selectedItemsChanged();
        refreshMetadataView();
    }

    @Override
    protected void refreshViewAndData() {
        super.refreshViewAndData();
        unselectableItemsIds.clear();
    }

    @Override
    protected void selectItem(Long itemId) {
        if (isCopyrighted(getTupleForItemId(itemId))) {
            selectedCopyrightedItems.add(itemId);
        }
        super.selectItem(itemId);
    }

    @Override
    protected void unselectItem(Long itemId) {
        // itemId is a Long, so Vector.remove(Object) removes the value. Unboxing it to long would
        // call remove(int) and drop the element at that index instead.
        selectedCopyrightedItems.remove(itemId);
        super.unselectItem(itemId);
    }

    /**
     * Returns the number of selected copyrighted items.
     */
    public int getSelectedCopyrightedItemsCount() {
        return selectedCopyrightedItems.size();
    }

    /**
     * Returns the Android MediaSet used to represent the screen. This is the
     * translation of the items in the data model in a format supported by the
     * underlying view engine.
     *
     * @return the MediaSet for this screen.
     */
    protected abstract MediaSetView getMetadataMediaSetView();

    /**
     * This method is called when the back button is pressed.
     *
     * If we have a selection active, it is cancelled.
     * If not, if we are in the root folder view, we exit back to the home screen,
     * otherwise we filter one level up.
     *
     * @return true if we handled this event, false otherwise
     */
    @Override
    public boolean backPressed() {
        Log.debug(TAG_LOG, "Back Pressed");

        boolean handled = false;
        // Exit the selection mode or go up one folder
        if(isMultiSelectEnabled()) {
            setMultiSelectEnabled(false);
            handled = true;
        } else if(isFiltered() || isSearchActive()) {
            // An active search text is cancelled first, before any folder or device navigation.
            if (StringUtil.isNotNullNorEmpty(getSearchFilter())) {
                cancelFilterBySearch();
                return true;
            }

            // At the root of a device the back press is not consumed, so the container can leave
            // the screen. This return skips the title update below.
            if (isFilteredByDevice() && getFolderFilter() != null &&
                    getFolderFilter().equals(Folders.createOrRetrieveFolderRoot())) {
                return false;
            } else if (getFolderFilter() != null && getFolderFilter().isMagicFolder()) {
                if (StringUtil.isNotNullNorEmpty(getFolderFilter().getDeviceName())) {
                    Log.debug(TAG_LOG, "We are inside magic folder, let's go up one level to the device it belongs");
                    String deviceId = getFolderFilter().getDeviceName();

                    Device device = devices.getDevice(deviceId);
                    if (device == null) {
                        device = new Device(deviceId, "", 0);
                    }

                    filter(device);
                }
                else if (getDeviceFilter() != null) {
                    filter(getDeviceFilter());
                    return true;
                } else {
                    Log.debug(TAG_LOG, "We are inside magic folder, but we don't have a device.  we don't know where to go");
                    return false;
                }
                return true;
            } else if(isFilteredByDevice() && Folders.createOrRetrieveFolderRoot().equals(getFolderFilter())) {
                Log.debug(TAG_LOG, "Filtered by device, let's filter from root folder");
                filterFromRootFolder();
                return true;
            } else if(isFilteredByFolder()) {
                Log.debug(TAG_LOG, "Filtered by folder, let's filter from first available folder");
                handled = filterOnFirstAvailableParent(getFolderFilter());
            }
        }
        // Reached only by the multi-select exit, the folder-parent step and the unhandled cases.
        // The other branches return early and rely on filter(...) to refresh the title.
        updateActionBarTitle();
        return handled;
    }

    /**
     * Binds a tuple representing a row of the metadata table with the thumbnail
     * view passed as a parameter. The view is filled with both metadata and
     * thumbnail retrieved using the thumbnailsProvider.
     *
     * @param holder ThumbnailView to be filled
     * @param tuple The tuple that contains information for the cell
     * @param token The bind token to check to see if the view has been recycled
     * @return the disposable associated with this operation
     */
    @Override
    public Disposable bindMetadataAndLocalThumbnail(final ThumbnailView holder,
                                                          final Tuple tuple,
                                                          final ThumbnailView.BindToken token) {

        // The base class binds the metadata first. The token lets setBestLocalThumbnail discard
        // results for a recycled view, errors are only logged, and the caller owns the returned
        // Disposable.
        super.bindMetadataAndLocalThumbnail(holder, tuple, token);

        ThumbnailsProvider thumbnailsProvider;
        thumbnailsProvider = new ThumbnailsProvider(this.refreshablePlugin.getSapiRemoteItemsRetriever(),
                this.refreshablePlugin.getThumbnailsNameProvider(),
                this.controller);

        Size thumbSize = new Size(holder.getThumbWidth(), holder.getThumbHeight());
        Disposable disposable = thumbnailsProvider.getThumbnailsAsync(tuple, refreshablePlugin, isDigitalLife(), thumbSize )
                .subscribe(info-> setBestLocalThumbnail(holder, token, info),
                           RXUtils.LOG_ERROR);
        return disposable;
    }

    /**
     * Return true if this screen relate to a Digital Life screen. Default implementation
     * returns true. Override if needed.
     */
    protected boolean isDigitalLife() {
        return true;
    }

    /**
     * Return the refreshable plugin related with this screen.
     */
    @Override
    public RefreshablePlugin getRefreshablePlugin() {
        return refreshablePlugin;
    }

    /*
     FolderViewBinder interface implementation
     */
    /**
     * Fill the folder view passed as parameter with data from the tuple passed
     * as parameter.
     *
     * @param view
     *            the FolderView to be filled
     * @param tuple
     *            the Tuple in which data are taken to fill the view
     */
    public void bindFolderView(final FolderView view, Tuple tuple) {

        // The folder is read back from the view when clicked, so the listener always acts on the
        // folder bound last.
        Folder folder = Folders.createFolderFromTuple(tuple);
        view.setFolder(folder);

        view.setViewEnabled(!isMultiSelectEnabled());
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick() {
                FullSourceViewController.this.onFolderClicked(view);
            }
        });
    }

    // Clear datasets and event handlers
    @Override
    public void onDestroy() {
        // After unregistering, the handlers are detached from their updaters and nulled, and
        // registeredOnBus is reset. A later registerBusListenerIfNeeded then builds fresh
        // instances instead of reusing destroyed updaters.
        super.onDestroy();

        BusService.unregisterMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);
        BusService.unregisterMessageHandler(FoldersBusMessage.class, foldersTableEventHandler);
        BusService.unregisterMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);
        if (!(this instanceof SelectiveUploadViewController)) {
            BusService.unregisterMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, itemPlayerStatusChangeListener);
        }

        BusService.unregisterMessageHandler(ServiceImportStatusChangedMessage.class, this);
        BusService.unregisterMessageHandler(RefreshMessage.class, this);

        registeredOnBus = false;

        metadataTableEventHandler.setListener(null);
        metadataTableEventHandler = null;
        metadataUpdater.onDestroy();
        metadataUpdater = null;

        foldersTableEventHandler.setListener(null);
        foldersTableEventHandler = null;

        labelMembershipTableEventHandler.setListener(null);
        labelMembershipTableEventHandler = null;

        foldersUpdater.onDestroy();
        foldersUpdater = null;

        labelMembershipUpdater.onDestroy();
        labelMembershipUpdater = null;

        // The cached cursors are closed here; invalidate* only drops the reference.
        if (metadata != null) {
            metadata.close();
        }
        if (foldersData != null) {
            foldersData.close();
        }
    }

    @Override
    public void onResume(Widget containerScreen) {
        super.onResume(containerScreen);

        // The container screen replaces the view on every resume and must be a FullSourceView,
        // otherwise the cast throws.
        view = (FullSourceView)containerScreen;
        registerBusListenerIfNeeded();
    }

    public abstract boolean supportsFolderFilter();
    public abstract boolean supportsLabelFilter();

    /**
     * Returns the ActionMode object if one exists or null if it doesn't exist.
     */
    public abstract Object getActionMode();

    /**
     * Returns the query result provider
     */
    protected abstract QueryResultProvider getQueryResultProvider();

    /**
     * Update the active state of the metadata and folders based on filtering and multi-select.
     * Multiple combinations are possible depending on the filters and multi-select options.
     */
    protected abstract void updateMetadataActiveState();

    protected FoldersPlugin getFoldersPlugin() {
        return controller.getRefreshablePluginManager().getFoldersSource();
    }

    protected Folders getFolders() {
        return getFoldersPlugin().getFolders();
    }

    /** Register the metadata, folders and labels table handlers on the buses.
     */
    protected void registerBusListenerIfNeeded() {

        // Guarded by registeredOnBus so repeated calls from the constructor and onResume register
        // each handler once. Handlers are created only when null, which after construction happens
        // only after onDestroy.
        if (!registeredOnBus) {

            // Initialize the metadata event handlers if needed
            if (metadataTableEventHandler == null) {

                metadataTableEventHandler = new MetadataTableEventHandler(getDataTable(), refreshablePlugin);
                metadataUpdater = new MetadataTableBasicUpdater(new Runnable() {
                    public void run() {
                        reloadMetadata();

                        // Notify the container when no items are left for the filtered artist
                        if(isFilteredByArtist() && FullSourceViewController.this.getMetadataSize() == 0) {
                            if(view != null && view.getContainerUiScreen() instanceof RefreshablePluginViewContainer) {
                                ((RefreshablePluginViewContainer)view.getContainerUiScreen()).onAllItemsRemovedFromArtist();
                            }
                        }
                    }
                });
                metadataTableEventHandler.setListener(metadataUpdater);
            }
            BusService.registerMessageHandler(MetadataBusMessage.class, metadataTableEventHandler);
            BusService.registerMessageHandler(MetadataMultipleOperationsBusMessage.class, metadataTableEventHandler);

            // Initialize the folders event handlers if needed
            if (foldersTableEventHandler == null) {

                foldersTableEventHandler = new FoldersTableEventHandler();
                foldersUpdater = new MetadataTableBasicUpdater(new Runnable() {
                    public void run() {
                        reloadFoldersData();
                    }
                });
                foldersTableEventHandler.setListener(foldersUpdater);
            }
            BusService.registerMessageHandler(FoldersBusMessage.class, foldersTableEventHandler);

            if (labelMembershipTableEventHandler == null) {
                labelMembershipTableEventHandler = new LabelMembershipTableEventHandler();
                labelMembershipUpdater = new MetadataTableBasicUpdater(new Runnable() {
                    public void run() {
                        // Metadata is reloaded only when filtered by label
                        if(isFilteredByLabel()) {
                            reloadMetadata();
                            // Notify the container when no items are left in the filtered label
                            if(FullSourceViewController.this.getMetadataSize() == 0) {
                                if(view != null && view.getContainerUiScreen() instanceof RefreshablePluginViewContainer) {
                                    ((RefreshablePluginViewContainer)view.getContainerUiScreen()).onAllItemsRemovedFromLabel();
                                }
                            }
                        }
                    }
                });
                labelMembershipTableEventHandler.setListener(labelMembershipUpdater);
            }
            BusService.registerMessageHandler(LabelMembershipBusMessage.class, labelMembershipTableEventHandler);

            if (itemPlayerStatusChangeListener == null) {
                itemPlayerStatusChangeListener = new ItemPlayerStatusChangeMessageListener();
            }
            if (!(this instanceof SelectiveUploadViewController)) { // Selective upload does not listen to player status changes
                BusService.registerMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, itemPlayerStatusChangeListener);
            }

            BusService.registerMessageHandler(ServiceImportStatusChangedMessage.class, this);
            BusService.registerMessageHandler(RefreshMessage.class, this);

            registeredOnBus = true;
        }
    }

    /**
     * Reloads the metadata and updates the view. This can be called for instance when a change
     * in the data source is detected (for instance when a new item is added to the table).
     */
    public void reloadMetadata() {
        // The cursor is dropped and then recomputed through getMetadata. If there is no view it
        // stays null until the next access.
        invalidateMetadata();
        refreshMetadataView();
    }

    public void showOrderViewByDialog() {
        Screen screen = (Screen) view.getContainerUiScreen();
        CharSequence[] choiceList = new CharSequence[2];
        choiceList[0] = localization.getLanguage("main_screen_view_order_by_date_taken");
        choiceList[1] = localization.getLanguage("main_screen_view_order_by_date_modified");

        // Index 0 covers both DEFAULT and creation date, and every other order maps to 1. orderBy
        // maps the chosen index back, with any other index giving DEFAULT.
        int checkedItem = (getCurrentOrder() == ViewOrder.DEFAULT || getCurrentOrder() == ViewOrder.BY_CREATION_DATE)? 0 : 1;

        PlatformFactory.getDialogManager().showSingleChoiceDialog(screen,
                                                                  localization.getLanguage("main_screen_view_order_by_date"),
                                                                  choiceList,
                                                                  checkedItem,
                                                                  localization.getLanguage("dialog_ok"),
                                                                  this::orderBy);
    }

    private void orderBy(int newOrder) {
        ViewOrder order;
        switch (newOrder) {
            case 0: order = ViewOrder.BY_CREATION_DATE; break;
            case 1: order = ViewOrder.BY_MODIFICATION_DATE; break;
            default: order = ViewOrder.DEFAULT; break;
        }
        setViewOrder(order);
        reloadMetadata();
        // The section factory is invalidated after the reload so the grid headers regroup for the
        // new order.
        view.invalidateSectionFactory();
    }

    /**
     * Reloads the current folders data and updates the view.
     */
    public void reloadFoldersData() {
        // check the filter folder is still available.  If not, trigger a refresh
        Folder folder = getFolderFilter();
        // Re-reads the filtered folder from storage so renames and deletions are picked up. A
        // folder with id -1 and an empty device name is the global root and is replaced by the
        // shared root instance rather than being looked up.
        if (folder != null) {
            ViewFilter folderFilter = mViewFilterManager.getViewFilterById(FOLDER);
            if (folder.getId() == -1 && folder.getDeviceName().isEmpty()) {
                //If the folder has id == -1 and the device empty, we are in the root folder
                folderFilter.updateFilter(Folders.createOrRetrieveFolderRoot());
            } else {
                //This can be a root folder of another device, so we retrieve the folder using the id
                folderFilter.updateFilter(getFolders().retrieveFolder(folder.getId()));
            }
            // The folder no longer exists. Each filter(...) call made from
            // filterOnFirstAvailableParent already runs reloadDataSetAndUpdateView, so this path
            // returns without the folders reload at the end.
            if (folderFilter.getFilter() == null) {
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Unable to find folder with id " + folder.getId() + ", search first parent");
                }
                if (!filterOnFirstAvailableParent(folder)) {
                    Log.debug(TAG_LOG, "Unable to find a parent for this folder, cancelling filter ");
                    cancelFilterByFolder();
                }
                return;
            } else {
                // FOLDER_TREE is rebuilt from the fresh folder so that a later deletion falls back
                // along the current ancestry, not a stale one.
                filter(createFilter(FOLDER_TREE, new FolderTree((Folder) folderFilter.getFilter())));
            }
        }
        // first reload data
        invalidateFoldersData();
        refreshFoldersDataView();
    }

    /**
     * Returns true only when a parent from the FOLDER_TREE chain was applied as the new filter.
     * The magic-folder, device and root-folder branches still change the filter but return false,
     * and reloadFoldersData reacts to false by cancelling the folder filter.
     */
    private boolean filterOnFirstAvailableParent(Folder folder) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "Filtering on first parent of folder " + folder.getName() + " with device " + folder.getDeviceName());
        }

        if (folder.isMagicFolder() && StringUtil.isNotNullNorEmpty(folder.getDeviceName())) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Magic Folder, filtering by device " + folder.getDeviceName());
            }
            String deviceId = folder.getDeviceName();

            // An unknown device id still gets a Device with an empty description and 0, so the
            // device filter can be applied using the id alone.
            Device device = devices.getDevice(deviceId);
            if (device == null) {
                device = new Device(deviceId, "", 0);
            }

            filter(device);
        } else if (isFilterNonNull(FOLDER_TREE) && folder != null) {
            Folder firstAvailableParent = ((FolderTree) getFilter(FOLDER_TREE)).getFirstAvailableParent(folder.getId());
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "Found parent of of folder " + folder.getName() + ": parent is " + ((firstAvailableParent == null) ? " null" : firstAvailableParent.getName()));
            }

            if (firstAvailableParent != null) {
                // When the nearest surviving parent is the root, the folder's own device is
                // preferred, so the user lands on that device rather than the global root.
                if (firstAvailableParent.equals(Folders.createOrRetrieveFolderRoot())) {
                    if (StringUtil.isNotNullNorEmpty(folder.getDeviceName())) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Filtering by device " + folder.getDeviceName());
                        }
                        String deviceId = folder.getDeviceName();

                        Device device = devices.getDevice(deviceId);
                        if (device == null) {
                            device = new Device(deviceId, "", 0);
                        }

                        filter(device);
                    } else {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Filtering by root folder " + firstAvailableParent.getName());
                        }
                        filter(firstAvailableParent);
                    }
                } else {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(TAG_LOG, "Filtering by folder " + firstAvailableParent.getName());
                    }
                    filter(firstAvailableParent);
                }
                return true;
            } else if (folder.getDeviceName() != null) {
                String deviceId = folder.getDeviceName();

                Device device = devices.getDevice(deviceId);
                if (device == null) {
                    device = new Device(deviceId, "", 0);
                }

                filter(device);
            } else {
                filterFromRootFolder();
            }
        }
        return false;
    }

    /**
     * Reloads the metadata and updates the view. This can be called for instance when a change
     * in the data source is detected (for instance when a folder is renamed).
     */
    @Override
    public void reloadDataSetAndUpdateView() {
        // The active state is set before reloading so the view shows the right panes for the new
        // filter.
        updateMetadataActiveState();

        // Browse mode: both metadata and folders data.
        // Filtered by label or folder mode: only metadata
        // Multi-select mode: only metadata
        reloadMetadata();
        reloadFoldersData();
    }

    /**
     * Refreshes the view with the current metadata data without creating
     * a new cursor.
     */
    public void refreshMetadataView() {
        // With no view the cursor is not computed, but the title is still updated.
        if(view != null) {
            view.updateMetadata(getMetadata());
        }
        updateActionBarTitle();
    }

    /**
     * Refreshes the view with the current folders data without creating
     * a new cursor.
     */
    public void refreshFoldersDataView() {
        if(view != null) {
            view.updateFolders(getFoldersData());
        }
        updateActionBarTitle();
    }

    /**
     * Populates the view with the data found by computeMetadata
     */
    @Override
    protected void updateView() {
        // It is possible that the view in not set at the time this method is
        // called. This happens, for instance, when the controller receives an
        // event that something in the data source has changed, and then updates
        // the view. Since the screen could be currently hidden (for instance if
        // the activity is in the background) it is possible that we try to show
        // a message on the screen that doesn't exist, with not nice side effects.
        // To avoid this problem, we simply ignore any updates to a missing view.
        if(view != null) {

            view.updateMetadata(getMetadata());
            view.updateFolders(getFoldersData());
        }
        updateActionBarTitle();
    }

    /**
     * Return the metadata cursor to use. It is the responsibility of the
     * subclasses to invalidate this cursor (by setting it to null) when needed.
     */
    public Object getMetadata() {
        // Computed lazily and cached until invalidateMetadata sets it back to null.
        if (metadata == null) {
            metadata = computeMetadata();
        }
        return metadata;
    }

    /**
     * Return the folders data cursor to use. It is the responsibility of the
     * subclasses to invalidate this cursor (by setting it to null) when needed.
     */
    public Object getFoldersData() {
        if (foldersData == null) {
            foldersData = computeFoldersData();
        }
        return foldersData;
    }

    /**
     * Invalidates the metadata cursor.
     */
    protected void invalidateMetadata() {
        metadata = null;
    }

    /**
     * Invalidates the folders data cursor.
     */
    protected void invalidateFoldersData() {
        foldersData = null;
    }

    protected void setMetadataActive(boolean active) {
        view.setMetadataActive(active);
    }

    protected void setFoldersActive(boolean active) {
        view.setFoldersActive(active);
    }

    protected void saveItems(Vector<Long> itemsIds) {
        Screen screen = (Screen) view.getContainerUiScreen();
        saveItemsHandler.saveItems(itemsIds, !refreshablePlugin.getForceSelectionOfDownloadLocation(), screen);
    }

    // Methods called from the selected items list toolbar
    // ===================================================

    protected void addToLabelsSelected() {
        if(getSelectedItemsCount() > 0) {
            Vector<Long> itemsIds = new Vector<Long>();

            itemsIds.addAll(getSelectedItemsIds());

            // -1 is passed when no label filter is active.
            addToLabelHandler.handlePromptLabelPickerForItems(itemsIds,
                                                              (Screen)view.getContainerUiScreen(),
                                                              isFilteredByLabel()?getLabelFilter().getId():-1);
        }
    }

    protected void sendTo() {
        reportToMonitorByCloud(MonitorReporterUtils.Event.SHARE);
        ShareViaOptionsDialog.from(getScreen(), controller).with(getSelectedItemsIdsList(), refreshablePlugin).showIfNeeded();
    }

    protected void getLink() {
        CopyLink.from(controller).withItems(getSelectedItemsIdsList(), refreshablePlugin).toClipboard();
    }

    private Screen getScreen() {
        return (Screen) view.getContainerUiScreen();
    }

    /**
     * Returns a new list, so later selection changes do not affect what is passed to the share and
     * link handlers.
     */
    private List<Long> getSelectedItemsIdsList() {
        List<Long> selctedItemsIdList = new ArrayList<>();
        selctedItemsIdList.addAll(getSelectedItemsIds());
        return selctedItemsIdList;
    }

    /**
     * Sends one report per distinct non-null "origin" value among the selected items, e.g. origins
     * A, A, null and B give two reports. getColIndexOrThrow throws if the table lacks that column.
     */
    private void reportToMonitorByCloud(MonitorReporterUtils.Event event) {
        List<String> listClouds = new LinkedList<>();
        for (Long itemId : getSelectedItemsIds()) {
            Tuple itemTuple = getTupleForItemId(itemId);
            String cloud = itemTuple.getStringFieldOrNullIfUndefined(itemTuple.getColIndexOrThrow("origin"));
            if (cloud != null && !listClouds.contains(cloud)) {
                listClouds.add(cloud);
            }
        }
        for (String cloud : listClouds) {
            Map<String, String> information = new HashMap<>();
            information.put(MonitorReporterUtils.Extra.ITEM.toString(), localization.getLanguageWithSource("monitor_tag_name", refreshablePlugin.getTag()));
            information.put(MonitorReporterUtils.Extra.CLOUD.toString(), MonitorReporterUtils.normalizeCloudValue(cloud));
            displayManager.reportToMonitor(event.toString(), information);
        }
    }

    protected void removeFromLabelsSelected() {
        // Removal only makes sense while a label filter is active.
        if(getSelectedItemsCount() > 0 && isFilteredByLabel()) {
            // Nothing to do if there are no selected labels

            Vector<Long> itemsIds = new Vector<Long>();
            itemsIds.addAll(getSelectedItemsIds());

            removeFromLabelHandler.handleRemoveItemsFromLabel(itemsIds,
                                                              getLabelFilter(),
                                                              (Screen)view.getContainerUiScreen());

        }
    }

    protected void postToFamilyHubSelected() {
        if(getSelectedItemsCount() > 0) {
            Vector<Long> itemsIds = new Vector<>();
            itemsIds.addAll(getSelectedItemsIds());
            familyHubActionHandler.postItemsToFamilyHub(itemsIds, refreshablePlugin, (Screen)view.getContainerUiScreen());
        }
    }

    public SaveToResultReceiver getSaveToResultReceiver() {
        return saveItemsHandler;
    }

    protected Tuple getTupleForItemId(Long itemId) {
        return MediaMetadataUtils.retrieveItemTuple(itemId, getDataTable());
    }

    private boolean isCopyrighted(Tuple itemTuple) {
        return MediaMetadataUtils.isCopyrighted(itemTuple);
    }

    // **********************************************************************
    // Management of filtering section
    // **********************************************************************

    /**
     * Activate a filter by label.
     */
    public void filter(Label label) {
        filter(createActiveFilter(LABEL, label));
        reloadDataSetAndUpdateView();
    }

    /**
     * Activate a filter by folder.
     */
    public void filter(Folder folder) {
        // Besides the active FOLDER filter, an inactive FOLDER_TREE filter records the folder's
        // ancestry. reloadFoldersData and filterOnFirstAvailableParent use it to climb to the
        // nearest surviving ancestor if this folder disappears.
        filter(createActiveFilter(ViewFilter.ID.FOLDER, folder));
        filter(createFilter(FOLDER_TREE, new FolderTree(folder)));
        reloadDataSetAndUpdateView();
    }

    /**
     * Activate a filter by device.
     */
    public void filter(Device device) {
        // createFilter leaves FOLDER and FOLDER_TREE inactive, so DEVICE stays the only active
        // filter while the folder state is set to the root.
        filter(createActiveFilter(ViewFilter.ID.DEVICE, device));
        // Filtering by device also filters by the root folder
        filter(createFilter(ViewFilter.ID.FOLDER, Folders.createOrRetrieveFolderRoot()));
        filter(createFilter(FOLDER_TREE, new FolderTree(Folders.createOrRetrieveFolderRoot())));
        reloadDataSetAndUpdateView();
    }

    /**
     * Activate a filter by service.
     */
    public void filter(Service service) {
        filter(createActiveFilter(ViewFilter.ID.SERVICE, service));
        reloadDataSetAndUpdateView();
    }

    /**
     * Activate a filter by Media Type.
     */
    public void filterByMediaType(String mediaType) {
        filter(createActiveFilter(ViewFilter.ID.MEDIA_TYPE, mediaType));
        reloadDataSetAndUpdateView();
    }

    /**
     * Activate a filter by file extension.
     */
    public void filter(ExtensionsFilter extensionsFilter) {
        filter(createActiveFilter(ViewFilter.ID.FILE_EXTENSION, extensionsFilter));
        reloadDataSetAndUpdateView();
    }

    /**
     * Activate a filter based on the favorite status.
     */
    public void filterByFavorite(boolean isFavorite) {
        filter(createActiveFilter(ViewFilter.ID.FAVORITE, isFavorite));
        reloadDataSetAndUpdateView();
    }

    public void filterByArtist(String artist) {
        filter(createActiveFilter(ViewFilter.ID.ARTISTS, artist));
        reloadDataSetAndUpdateView();
    }

    public void filterByLocalOnly(boolean isLocalOnly) {
        filter(createActiveFilter(ViewFilter.ID.LOCAL_ONLY, isLocalOnly));
        reloadDataSetAndUpdateView();
    }

    public void filterByRemoteOnly() {
        filter(createActiveFilter(ViewFilter.ID.ALREADY_UPLOADED, true));
        reloadDataSetAndUpdateView();
    }

    public void filterByDateRange(DateRange dateRange) {
        filter(createActiveFilter(ViewFilter.ID.DATE_RANGE, dateRange));

        reloadDataSetAndUpdateView();
    }

    private void filter(ViewFilter filter) {
        mViewFilterManager.addFilter(filter);
    }

    private ViewFilter createFilter(ViewFilter.ID id, Object filter) {
        return mViewFilterFactory.createFilter(id, filter);
    }

    private ViewFilter createActiveFilter(ViewFilter.ID id, Object filter) {
        // Every existing filter is deactivated before the new one is marked active, so at most one
        // filter reports active and getActiveViewFilter drives the action bar title.
        mViewFilterManager.resetFiltersActiveState();

        ViewFilter filterToCreate = createFilter(id, filter);
        filterToCreate.setActive(true);

        return filterToCreate;
    }

    public ViewFilter getActiveViewFilter() {
        return mViewFilterManager.getActiveFilter();
    }

    private Object getFilter(ViewFilter.ID id) {
        return mViewFilterManager.getFilterById(id);
    }

    private void removeViewFilter(ViewFilter.ID id) {
        mViewFilterManager.removeFilter(id);
    }

    public void cancelFilter(ViewFilter.ID viewFilterId) {
        removeViewFilter(viewFilterId);
    }

    private boolean isFilterNonNull(ViewFilter.ID  filterID) {
        return getFilter(filterID) != null;
    }

    public void filterFromMagicFolder() {
        filter(getFolders().retrieveMagicFolder());
    }

    /**
     * Device and service filters are dropped first. When a magic folder exists it is shown instead
     * of the plain root.
     */
    public void filterFromRootFolder() {
        removeViewFilter(ViewFilter.ID.DEVICE);
        removeViewFilter(ViewFilter.ID.SERVICE);

        if (getFolders().retrieveMagicFolder() != null) {
            filterFromMagicFolder();
            return;
        }

        filter(Folders.createOrRetrieveFolderRoot());
    }

    /**
     * Only the root without a device filter counts; the root reached through a device filter does
     * not.
     */
    public boolean isFilteredByRootFolder() {
        return getDeviceFilter() == null &&
                Folders.createOrRetrieveFolderRoot().equals(getFolderFilter());
    }

    @Override
    protected void clearFilterInternal() {
        super.clearFilterInternal();

        // The base class clears its state first, then every view filter is removed, including the
        // inactive FOLDER_TREE.
        mViewFilterManager.clearFilters();
    }

    public void cancelFilterByLabel() {
        // The state is captured before removal because removal changes the answer, and the reload
        // happens only if a label filter was actually removed.
        boolean wasFilteredByLabel = isFilteredByLabel();
        removeViewFilter(LABEL);
        if(wasFilteredByLabel) {
            reloadDataSetAndUpdateView();
        }
    }

    public void cancelFilterByService() {
        boolean wasFilteredByService = isFilteredByService();
        removeViewFilter(SERVICE);
        if(wasFilteredByService) {
            reloadDataSetAndUpdateView();
        }
    }

    public void cancelFilterByFolder() {
        boolean wasFilteredByFolder = isFilteredByFolder();
        removeViewFilter(FOLDER);
        // FOLDER_TREE is reset to the root so later parent lookups do not follow the cancelled
        // folder's ancestry.
        filter(createFilter(FOLDER_TREE, new FolderTree(Folders.createOrRetrieveFolderRoot())));
        if(wasFilteredByFolder) {
            reloadDataSetAndUpdateView();
        }
    }

    @Override
    public boolean isFiltered() {
        return super.isFiltered() ||
            isFilteredByLabel() || isFilteredByFolder() ||
            isFilteredByService() || isFilteredByFileExtension() ||
            isFavoriteSelectionNeeded() || isFilteredByShared() || isFilteredByDevice() ||
               isFilteredByArtist() || isFilteredByMediaType() || isFilteredByAlbum() ||
               isFilteredByLocalOnly() || isFilteredByAlreadyUploaded();
    }

    public boolean isFilteredByFileExtension() {
        return getFileExtensionFilter() != null;
    }

    /**
     * Returns whether we are in a filter by album mode
     */
    public boolean isFilteredByAlbum() {
        Label item = getLabelFilter();
        // getOrigin() is dereferenced, so any label used as a filter must have a non-null origin.
        return item != null ?
                item.getOrigin().equals(Labels.Origin.DEFAULT.toString()) : false;
    }

    /**
     * Returns whether we are in a filter by a highlight
     */
    public boolean isFilteredByHighlight() {
        Label item = getLabelFilter();

        return item != null ?
                Labels.isHighlightOrigin(item.getOrigin()) : false;
    }

    /**
     * Returns whether we are in a filter by label mode
     */
    public boolean isFilteredByLabel() {
        return getLabelFilter() != null;
    }

    /**
     * Returns whether we are in a filter by album or highlight mode
     */
    public boolean isFilteredByAlbumOrHighlight() {
        return isFilteredByAlbum() || isFilteredByHighlight();
    }

    /**
     * Returns the label used as filter.
     */
    public Label getLabelFilter() {
        return (Label) getFilter(LABEL);
    }

    /**
     * Returns whether we are in a filter by folder mode
     */
    public boolean isFilteredByFolder() {
        // The root folder instance returned by createOrRetrieveFolderRoot does not count as a
        // folder filter.
        return getFolderFilter() != null && getFolderFilter() != Folders.createOrRetrieveFolderRoot();
    }


    /**
     * Returns whether we are in a filter by media type
     */
    public boolean isFilteredByMediaType() {
        return getMediaTypeFilter() != null;
    }

    /**
     * Returns whether we are in a filter by service
     */
    public boolean isFilteredByService() {
        return getServiceFilter() != null;
    }

    /**
     * Returns whether we are in a filter by device
     */
    public boolean isFilteredByDevice() {
        return getDeviceFilter() != null;
    }

    /**
     * Return true if it is filtered by artist
     */
    public boolean isFilteredByArtist() {
        return getArtistFilter() != null;
    }

    /**
     * Return true if it is filtered by date range
     */
    public boolean isFilteredByDateRange() {
        return getDateRangeFilter() != null;
    }

    /**
     * Returns the folder used as filter.
     */
    public Folder getFolderFilter() {
        return (Folder) getFilter(FOLDER);
    }

    public DateRange getDateRangeFilter() {
        return (DateRange) getFilter(DATE_RANGE);
    }

    /**
     * Returns the service used as filter.
     */
    public Service getServiceFilter() {
        return (Service) getFilter(SERVICE);
    }

    /**
     * Returns the media type used as filter.
     */
    public String getMediaTypeFilter() {
        return (String) getFilter(MEDIA_TYPE);
    }

    /**
     * Returns true if we should filter only the favorites
     */
    public boolean isFavoriteSelectionNeeded() {
        // The filter value is a Boolean: absent and false both mean off.
        return isFilterNonNull(FAVORITE)  && (boolean) getFilter(FAVORITE);
    }

    /**
     * Returns the device which is filter
     * @return Device who is filter
     */
    public Device getDeviceFilter() {
        return (Device) getFilter(DEVICE);
    }

    /**
     * Gets the artist filter
     * @return the artist which is filter
     */
    public String getArtistFilter() {
        return  (String) getFilter(ARTISTS);
    }

    public boolean getLocalOnlyFilter() {
        return isFilterNonNull(LOCAL_ONLY)  && (boolean) getFilter(LOCAL_ONLY);
    }

    public boolean getAlreadyUploadedFilter() {
        return isFilterNonNull(ALREADY_UPLOADED)  && (boolean) getFilter(ALREADY_UPLOADED);
    }

    // **********************************************************************
    // Management of view layout section
    // **********************************************************************

    /**
     * Opens the screen that allows to manage the connection associated to the
     * currently filtered service.
     */
    public void viewConnectionServiceMenuOptionSelected() {

        if (getServiceFilter() != null) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("SERVICE_NAME_PARAM", getServiceFilter().getServiceName());
            data.put("PARENT_VIEW_PARAM", Controller.ScreenID.HOME_SCREEN_ID.ordinal());
            displayManager.showScreenFromParent(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID,
                                                (Screen)view.getContainerUiScreen(),
                                                data);
        }
    }

    public void openLayoutMenu() {
        if (getServiceFilter() != null) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("SERVICE_NAME_PARAM", getServiceFilter().getServiceName());
            data.put("PARENT_VIEW_PARAM", Controller.ScreenID.HOME_SCREEN_ID.ordinal());
            displayManager.showScreenFromParent(Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID,
                                                (Screen)view.getContainerUiScreen(),
                                                data);
        }
    }

    // **********************************************************************
    // Management of search section
    // **********************************************************************

    /*
     * Return the filters available for local search based on the view order and the
     * service.
     */
    public List<String> filtersAvailable(Service service) {
        List<String> filters = new ArrayList<String>();
        MediaOrderedView orderedView = createMediaOrderedView();
        List<String> availableFilters = orderedView.getAvailableFilters(service);
        filters.addAll(availableFilters);
        // "NONE" is not offered as a search option. remove(Object) drops only its first
        // occurrence.
        if (filters.contains("NONE")) {
            filters.remove("NONE");
        }
        return filters;
    }
    /*
    * Return the filters localized list available for local search based on the view order and the
    * service.
    */
    public List<String> getLocalizedFilters(Service service) {
        List<String> localizedFilters = new ArrayList<String>();
        List<String> filters = filtersAvailable(service);
        for (String filter : filters) {
            // Keys are "search_by_" plus the lower-cased filter name, e.g. "LABEL" gives
            // "search_by_label". Only that key is localized with the plugin's source tag.
            if (!filter.equals("LABEL")) {
                localizedFilters.add(localization.getLanguage("search_by_" + filter.toLowerCase()));
            } else {
                localizedFilters.add(localization.getLanguageWithSource("search_by_" + filter.toLowerCase(), refreshablePlugin.getTag()));
            }
        }

        return localizedFilters;
    }

    public ExtensionsFilter getFileExtensionFilter() {
        return (ExtensionsFilter) getFilter(FILE_EXTENSION);
    }

    public void filterByShared(boolean filterByShared) {
        filter(createActiveFilter(ViewFilter.ID.SHARED, filterByShared));
        reloadDataSetAndUpdateView();
    }

    /**
     * Returns true if we should filter only the shared media
     */
    public boolean isFilteredByShared() {
        return isFilterNonNull(SHARED) && (boolean) getFilter(SHARED);
    }

    /**
     * Returns true if we should filter only the local items (not uploaded)
     */
    public boolean isFilteredByLocalOnly() {
        return isFilterNonNull(LOCAL_ONLY) && (boolean) getFilter(LOCAL_ONLY);
    }

    /**
     * Returns true if we should filter only the already uploaded items
     */
    public boolean isFilteredByAlreadyUploaded() {
        return isFilterNonNull( ALREADY_UPLOADED) && (boolean) getFilter(ALREADY_UPLOADED);
    }

    /**
     * Execute the proper action when a bus message is received.
     * @param message a {@link BusMessage}.
     */
    @Override
    public void receiveMessage(BusMessage message) {
        super.receiveMessage(message);
        if (message instanceof ServiceImportStatusChangedMessage) {
            final ServiceImportStatusChangedMessage evt = (ServiceImportStatusChangedMessage)message;
            // Only import status changes for one of this plugin's media types affect the empty
            // view.
            if (refreshablePlugin.getSapiMediaTypes().contains(evt.getMediaType())) {
                if (view != null) {
                    view.updateEmptyView(true);
                }
            }
        } else if (message instanceof RefreshMessage) {
            RefreshMessage refreshMessage = (RefreshMessage) message;
            switch (refreshMessage.getCode()) {
                case 3:
                case 4:
                    if (view != null) {
                        view.updateEmptyView(true);
                    }
                    break;
            }
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Returns the view filter factory
     * @return a view filter factory
     */
    protected abstract ViewFilterFactory createViewFilterFactory();

    /**
     * Handles the status change of ItemPlayer objects, refreshing the view
     * when the changed player belongs to this source.
     */
    private class ItemPlayerStatusChangeMessageListener
            implements BusMessageHandler {

        public void receiveMessage(BusMessage message) {

            if (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage) {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG,
                        "ItemPlayerStatusChangeMessage - "
                        + "Full source view got item player status change message");
                }

                ItemPlayer.ItemPlayerStatusChangeMessage evt =
                        (ItemPlayer.ItemPlayerStatusChangeMessage)message;

                // Plugins are compared by identity, so only players of this exact plugin instance
                // trigger a refresh.
                if (refreshablePlugin == evt.getRefreshablePlugin()) {
                    // in this case we need to refresh the view
                    refreshMetadataView();
                }
            } else {
                if (Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG,
                        "ItemPlayerStatusChangeMessage - "
                        + "Full source view got message, but is not an item player status change message!");
                }

            }
        }

        /**
         * This listener asks to be dispatched on a separate thread, while the controller itself
         * returns false from runOnSeparateThread.
         */
        public boolean runOnSeparateThread() {
            return true;
        }
    }



    /* FolderTree management class */
    public class FolderTree {
        Map<Long, Long> map;

        /**
         * Snapshots the ancestry of the given folder as a map from child id to parent id, walking
         * upwards until retrieveFolder finds no parent. Example: folder 7 inside folder 3, whose
         * parent id is -1, gives {7=3, 3=-1} once the lookup of -1 yields null. Deletions after
         * construction are detected later by getFirstAvailableParent, which queries retrieveFolder
         * again.
         */
        public FolderTree(Folder folder) {
            map = new HashMap<Long, Long>();
            while (folder != null) {
                long id = folder.getId();
                long parentId = folder.getParentId();
                map.put(id, parentId);
                folder = getFolders().retrieveFolder(parentId);
            }
        }

        /**
         * Follows the parent chain recorded at construction and returns the first ancestor that
         * still exists now. A parent id of -1 maps to the root folder. Returns null when folderId
         * is not in the map, or when every recorded ancestor is gone. Example: with {7=3, 3=-1}
         * and folder 3 deleted, getFirstAvailableParent(7) skips 3, reaches -1 and returns the
         * root folder.
         */
        public Folder getFirstAvailableParent(long folderId) {
            while (map.containsKey(folderId)) {
                folderId = map.get(folderId);
                Folder folder;
                if (folderId == -1L) {
                    folder = Folders.createOrRetrieveFolderRoot();
                } else {
                    folder = getFolders().retrieveFolder(folderId);
                }
                if (folder != null) {
                    return folder;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return map.toString();
        }
    }
}
