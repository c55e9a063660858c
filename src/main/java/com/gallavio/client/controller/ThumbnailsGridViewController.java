package com.gallavio.client.controller;

import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.network.NetworkStatus;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.ConnectivityChangeMessage;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.OnClickListener;
import com.gallavio.client.ui.view.OnLongClickListener;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class manages the common operations of the thumbnail grid views.
 * Specifically the multi-selection and actionbar options handling.
 */
public abstract class ThumbnailsGridViewController implements
        ControllerSavedState, FilterController, WidgetController,
        ThumbnailViewBinder, BusMessageHandler {

    private static final String TAG_LOG = ThumbnailsGridViewController.class.getSimpleName();

    public enum ViewOrder {
        DEFAULT, //General order for the media type.
        BY_CREATION_DATE,
        BY_MODIFICATION_DATE
    }

    protected ThumbnailsGridView view;
    protected Controller controller;
    protected Localization localization;
    protected Customization customization;
    protected DisplayManager displayManager;

    protected boolean multiSelectEnabled;

    /** If true this controller is single-item selection controller. false - multi-item.
     *  The default is multi-item selection controller */
    protected boolean isSingleItemSelected = false;

    /**
     * The current selection
     */
    protected final Vector<Long> selectedItemsIds = new Vector<Long>();

    /**
     * Current search criteria
     */
    protected String filterBySearch;

    /**
     * Starts empty, so subscribers get nothing until the user picks a layout; after that every new
     * subscriber receives the last choice.
     */
    protected BehaviorSubject<Integer> columns = BehaviorSubject.create();

    private boolean marksLayerOverThumbnailsEnabled = true;

    public ThumbnailsGridViewController(ThumbnailsGridView view, Controller controller) {
        this.multiSelectEnabled = false;
        this.view = view;
        this.controller = controller;

        localization = controller.getLocalization();
        customization = controller.getCustomization();
        displayManager = controller.getDisplayManager();

        // Registered at construction, so connectivity changes arrive whether or not the widget is
        // resumed.
        BusService.registerMessageHandler(ConnectivityChangeMessage.class, this);
    }

    public void initView(){
        reloadDataSetAndUpdateView();
    }

    public void onResume(final Widget widget) {
        // The widget must be a ThumbnailsGridView or the cast throws; all later calls act on this
        // new view.
        this.view = (ThumbnailsGridView) widget;
    }

    public void onPause() {}
    public void onDestroy() {
        BusService.unregisterMessageHandler(ConnectivityChangeMessage.class, this);
    }
    public boolean runOnSeparateThread() {
        return false;
    }

    /**
     * Change multi select mode to enabled or not enabled.
     * @param enable
     */
    public void setMultiSelectEnabled(final boolean enable) {
        // The flag is read and changed inside the runnable, on the UI thread. Enter or exit runs
        // only when the value actually changes, so repeated calls with the same value do nothing.
        view.runOnUIThread(new Runnable() {
            public void run() {
                if(multiSelectEnabled != enable) {
                    multiSelectEnabled = enable;
                    if(isMultiSelectEnabled()) {
                        enterMultiSelectMode();
                    } else {
                        exitMultiSelectMode();
                    }
                }
            }
        });
    }

    public boolean isMultiSelectEnabled() {
        return multiSelectEnabled;
    }

    /**
     * Select all the items in the current view.
     */
    public abstract void selectAllItems();

    /**
     * Return the current view order, depending on the items
     * being displayed.
     * @return
     */
    public ViewOrder getCurrentOrder() {
        return ViewOrder.DEFAULT;
    }

    public void setViewOrder(ViewOrder order) {}

    protected void exitMultiSelectMode() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "exitMultiSelectMode");
        }
        unselectAllItems();
    }

    protected void enterMultiSelectMode() {}

    /**
     * Restore this controller from the saved state.
     * @param state the state instance.
     */
    public void restoreState(Map<String, Object> state) {}

    /**
     * Save this controller state.
     *
     * @param state The state instance.
     */
    public void saveState(Map<String, Object> state){}

    public void onThumbnailClicked(ThumbnailView view) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onThumbnailClicked - id: " + view.getItemId());
        }
        if (isMultiSelectEnabled()) {
            if (view.isItemSelected()) {
                unselectItem(view);
                // When the last item is unselected, multi-select is turned off only in views that
                // support search; the title is refreshed either way.
                if(getSelectedItemsCount() == 0) {
                    if(supportsSearchFilter()) {
                        setMultiSelectEnabled(false);
                    }
                    updateActionBarTitle();
                }
            } else {
                checkAndSelectItem(view);
            }
        } else if(getSingleItemSelected()) {
            if(!isMultiSelectEnabled()) {
                setMultiSelectEnabled(true);
            }
            checkAndSelectItem(view);
        } else {
            // Items are opened only when neither multi-select nor single-item mode is active.
            openItem(view.getItemId());
        }
    }

    @Override
    public Disposable bindMetadataAndLocalThumbnail(ThumbnailView view,
                                                 Tuple item,
                                                 ThumbnailView.BindToken token) {
        view.setMarksEnabled(isMarksLayerOverThumbnailsEnabled());
        view.setItemMetadata(item, getRefreshablePlugin());
        // The selection state comes from selectedItemsIds, so the view reflects the current
        // selection each time it is bound.
        boolean isItemSelected = isItemSelected(view);
        view.setItemSelected(isItemSelected);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick() {
                onThumbnailClicked(view);
            }
        });
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public void onLongClick() {
                onThumbnailLongClicked(view);
            }
        });
        // No Disposable is created here; callers must accept null.
        return null;
    }

    /**
     * Updates the view bitmap using the given ThumbnailsProvider.ThumbnailInfo data.
     *
     * The thumbnail path is tried first, then the preview path; the first
     * non-empty path that is big enough is used.
     * @param view
     * @param token
     * @param thumbnailInfo the information about the thumbnail to set to the view
     * @return true if the chosen path is big enough for the view
     */
    protected boolean setBestLocalThumbnail(ThumbnailView view,
                                            ThumbnailView.BindToken token,
                                            ThumbnailsProvider.ThumbnailInfo thumbnailInfo) {
        String[] urls = {thumbnailInfo.thumbnailPath, thumbnailInfo.previewPath};
        String bestUrl = null;
        boolean oneUrlNeedsCrop = false;
        for (String url : urls) {
            // Once a path is big enough the remaining ones are skipped; otherwise the last
            // non-empty path wins. Example: a thumbnail that is set but too small plus a set
            // preview gives the preview and the preview's result; a big enough thumbnail gives the
            // thumbnail and true; both empty leaves the view untouched and returns false.
            if (oneUrlNeedsCrop || StringUtil.isNullOrEmpty(url)) {
                continue;
            }
            oneUrlNeedsCrop = view.isThumbnailBigEnough(url);
            bestUrl = url;
        }
        if (StringUtil.isNotNullNorEmpty(bestUrl)) {
            view.setThumbnailPath(bestUrl, token);
        }
        return oneUrlNeedsCrop;
    }

    public void onThumbnailLongClicked(ThumbnailView view) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "onThumbnailLongClicked");
        }
        // Long clicks do nothing in single-item mode. Otherwise they enter multi-select and select
        // the item if needed, but never unselect it.
        if(!getSingleItemSelected()) {
            if(!isMultiSelectEnabled()) {
                setMultiSelectEnabled(true);
            }
            if (!view.isItemSelected()) {
                checkAndSelectItem(view);
            }
        }
    }

    /**
     * Check if the item is selectable and shows a proper message on the UI if
     * it is not possible to select it.
     * @param view
     */
    protected void checkAndSelectItem(ThumbnailView view) {
        Tuple item = view.getItem();
        // Views with no item or no id are ignored without any message.
        if(item == null) {
            return;
        }
        Long itemId = view.getItemId();
        if(itemId == null) {
            return;
        }
        String errorMessage = isItemSelectable(itemId);
        if(errorMessage != null) {
            // The container screen is cast to Screen to show the message.
            displayManager.showMessage((Screen) this.view.getContainerUiScreen(), errorMessage);
        } else {
            // Select it
            selectItem(view);
        }
    }

    /**
     * Subclasses can implement this method to check that the item is selectable.
     * In this case, a non-null error messager is shown to the user if a method
     * wants to select it.
     * @param itemId the item id
     * @return null if the item is selectable, otherwise returns the error message to show.
     */
    protected String isItemSelectable(Long itemId) {
        return null;
    }

    private void selectItem(ThumbnailView view) {
        // If it is a single item selectable and the item is already selected, then
        // unselect it
        if(this.isSingleItemSelected && view.isItemSelected()) {
            view.setItemSelected(false);
            unselectAllItems();
        } else {
            view.setItemSelected(true);
            selectItem(view.getItemId());
        }
    }

    protected void selectItem(Long itemId) {
        // Clearing first keeps at most one id in single-item mode.
        if(this.isSingleItemSelected) {
            // clear the previous selection and refresh the whole view
            refreshViewAndData();
        }
        // add does not check for duplicates; the callers shown select only views that are not
        // already selected.
        selectedItemsIds.add(itemId);
        selectedItemsChanged();
    }

    protected void refreshViewAndData() {
        selectedItemsIds.clear();
        updateView();
    }

    private void unselectItem(ThumbnailView view) {
        view.setItemSelected(false);
        unselectItem(view.getItemId());
    }

    protected void unselectItem(Long itemId) {
        // Removes one occurrence; removing an id that is not selected still notifies the action
        // bar.
        selectedItemsIds.remove(itemId);
        selectedItemsChanged();
    }

    public void unselectAllItems() {
        selectedItemsIds.clear();
        selectedItemsChanged();
        // Unlike a single unselect, this also refreshes the whole view.
        updateView();
    }

    public void selectedItemsChanged() {
        updateActionBarTitle();
        updateActionBarActions();
    }

    public boolean isItemSelected(ThumbnailView view) {

        return isItemSelected(view.getItemId());
    }

    public boolean isItemSelected(Long itemId) {
        return selectedItemsIds.contains(itemId);
    }

    /**
     * Get the number of selected items
     * @return
     */
    public int getSelectedItemsCount() {
        return selectedItemsIds.size();
    }

    /**
     * Get the collection of selected items
     * @return
     */
    final public Collection<Long> getSelectedItemsIds() {
        // Returns the live vector, not a copy; changes made through it skip selectedItemsChanged.
        return selectedItemsIds;
    }

    public boolean isMarksLayerOverThumbnailsEnabled() {
        return marksLayerOverThumbnailsEnabled;
    }

    public void setMarksLayerOverThumbnailsEnabled(boolean marksLayerOverThumbnailsEnabled) {
        this.marksLayerOverThumbnailsEnabled = marksLayerOverThumbnailsEnabled;
    }

    /**
     * Set the filter for searching files.
     * @param filter
     */
    public void filter(String filter) {
        // Nothing reloads when the filter is unchanged, including both null. Null and the empty
        // string count as different, so switching between them does reload.
        if (!StringUtil.areEqualOrBothNull(filterBySearch, filter)) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "setting search filter to " + filter);
            }
            filterBySearch = filter;
            reloadDataSetAndUpdateView();
        }
    }

    public String getSearchFilter() {
        return filterBySearch;
    }

    /**
     * Returns the current media type filter.
     *
     * @return
     */
    public abstract String getMediaTypeFilter();

    /**
     * Returns true if this view supports filtering by search.
     *
     * @return
     */
    public abstract boolean supportsSearchFilter();

    /**
     * Return a boolean indicating that the view is filtered for
     * any reason.
     *
     * @return true if the user set some item filter.
     */
    public boolean isFiltered() {
        return isFilteredBySearch();
    }

    /**
     * Clear any item filter.
     */
    public void cancelFilter() {
        // Nothing is cleared or reloaded when no filter is active.
        if(isFiltered()) {
            clearFilterInternal();
            reloadDataSetAndUpdateView();
        }
    }

    /**
     * Clear any filter internally.
     *
     * Subclasses can overwrite this method to properly clear the filter and update
     * the view.
     */
    protected void clearFilterInternal() {
        filterBySearch = null;
    }

    public boolean isFilteredBySearch() {
        // An empty string counts as not filtered.
        return (!StringUtil.isNullOrEmpty(getSearchFilter()));
    }

    public void cancelFilterBySearch() {
        // The filter is always cleared, but the data is reloaded only if it was non-empty before.
        boolean filteredBySearch = isFilteredBySearch();
        filterBySearch = null;
        if(filteredBySearch) {
            reloadDataSetAndUpdateView();
        }
    }

    public boolean isSearchActive() {
        if (supportsSearchFilter()) {
            // Views that do not support search never report an active search, even with a filter
            // set.
            return StringUtil.isNullOrEmpty(filterBySearch) ? false : true;
        } else {
            return false;
        }
    }

    public abstract List<String> filtersAvailable(Service service);

    public abstract List<String> getLocalizedFilters(Service service);

    public abstract Service getServiceFilter();

    private void reportAnalytics() {
        //report filter event
        if(view instanceof FullSourceView) {
            String monitorTag = localization.getLanguage("monitor_tag_generic_actions_search");

            String source = ((FullSourceView)view).getRefreshablePlugin().getTag();
            Map<String, String> parameters = new HashMap<String, String>();

            parameters.put(localization.getLanguage("monitor_tag_item"), source);

            if(Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "Monitor enabled: " + monitorTag + ", parameters: " + parameters.toString());
            }
            ((FullSourceView)view).reportToMonitor(monitorTag, parameters);
        }
    }

    /**
     * Update the action bar title.
     */
    public abstract void updateActionBarTitle();

    /**
     * Add any menu item depending on the state of the view.
     * @return
     */
    protected abstract boolean updateActionBarActions();

    /**
     * Open the item with the given identifier. This will typically
     * display the view appropriate for the item type.
     * @param selectedItemId The identifier of the item to open.
     */
    protected abstract void openItem(final Long selectedItemId);

    /**
     * Build the data set needing for the current view.
     */
    public abstract void reloadDataSetAndUpdateView();

    /**
     * Apply any filter/order/view parameters and update the view.
     */
    protected abstract void updateView();

    public boolean backPressed() {
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Back Pressed");
        }
        boolean processed = true;
        // Leaving multi-select takes priority over clearing the search.
        if (isMultiSelectEnabled()) {
            setMultiSelectEnabled(false);
        } else {
            if (isFiltered() || isSearchActive()) {
                if(StringUtil.isNotNullNorEmpty(getSearchFilter())) {
                    // Clears the search with an empty string rather than null and returns before
                    // the title update.
                    filter("");
                    return true;
                }
            }
            // false tells the caller the back press was not consumed.
            processed = false;
        }
        updateActionBarTitle();
        return processed;
    }

    public void setSingleItemSelected(boolean isSingleItemSelected) {
        this.isSingleItemSelected = isSingleItemSelected;
    }

    public boolean getSingleItemSelected() {
        return isSingleItemSelected;
    }

    public String getFilterFromSearch() {
        if (view != null) {
            return view.getSearchFromFilter();
        } else {
            return null;
        }
    }

    public abstract RefreshablePlugin getRefreshablePlugin();

    public Observable<Integer> getColumObservable() {
        return columns;
    }

    public void showLayoutDialog( int currentColumns) {
        Screen screen = (Screen) view.getContainerUiScreen();
        CharSequence[] layoutOptions = {localization.getLanguage("actionbar_action_layout_huge"),
                localization.getLanguage("actionbar_action_layout_large"),
                localization.getLanguage("actionbar_action_layout_medium"),
                localization.getLanguage("actionbar_action_layout_small"),
                localization.getLanguage("actionbar_action_layout_tiny")};

        // The preselected index is currentColumns - 1: with 3 columns the third option, medium, is
        // checked. The value given to the callback goes to columns unchanged.
        PlatformFactory.getDialogManager()
                .showSingleChoiceDialog(screen, localization.getLanguage("actionbar_action_layout"), layoutOptions, currentColumns -1,
                        localization.getLanguage("dialog_ok"),
                        (item) -> {
                            columns.onNext(item);
                        });
    }

    public abstract Object getActionMode();

    @Override
    public void receiveMessage(BusMessage messages) {
        if(messages instanceof ConnectivityChangeMessage) {
            NetworkStatus ns = ((ConnectivityChangeMessage)messages).getNetworkStatus();
            // A null status and DISCONNECTED are ignored; any other status refreshes the view.
            if(ns != null && ns != NetworkStatus.DISCONNECTED) {
                updateView();
            }
        }
    }
}
