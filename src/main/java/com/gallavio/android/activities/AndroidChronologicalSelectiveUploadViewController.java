package com.gallavio.android.activities;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.gallavio.android.source.media.gallery.GallerySelectiveUploadView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MetadataItemsImporter;
import com.gallavio.client.controller.SelectiveUploadScreenController;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Selective upload view over the excluded-metadata table. It first lists native folders, then the
 * items of one opened folder, and tracks which illicit items are selected.
 */
public class AndroidChronologicalSelectiveUploadViewController
        extends AndroidChronologicalFullViewController
        implements SelectiveUploadViewController {

    private static final String TAG_LOG = AndroidChronologicalSelectiveUploadViewController.class.getSimpleName();

    private final static String SQL_COMMAND_COUNT_AS = "COUNT(native_folder_name) AS ignore_preview";
    private final static String SQL_COMMAND_COUNT = "count";


    /**
     * Vector with the IDs of the illicit items met while checking items for selection
     */
    private final Vector<Long> illicitItems = new Vector<Long>();

    /**
     * Vector with the IDs of the illicit items currently selected
     */
    private final Vector<Long> selectedIllicitItems = new Vector<Long>();

    /**
     * Folder name that computeMetadata filters on; it stays empty until a folder is opened and
     * keeps the last name afterwards.
     */
    private String mLastActiveNativeFolderFilterName = "";
    /**
     * Cached native-folder cursor; null means the next getNativeFolderMetadata call runs the query
     * again.
     */
    private Cursor mNativefolderMetadata;

    /**
     * Creates an instance of AndroidChronologicalSelectiveUploadViewController
     *
     * @param view The UI folderView to which this controller is connected
     */
    public AndroidChronologicalSelectiveUploadViewController(FullSourceView view, Controller controller) {

        super(view, controller);

        setMarksLayerOverThumbnailsEnabled(false);
    }

    @Override
    public void initView() {
        // Starts in folder mode, with the metadata and folder views off before the first load.
        setMetadataActive(false);
        setFoldersActive(false);
        reloadDataSetAndUpdateView();
        refreshHintText();
    }

    /**
     * Imports the selected items into the sync set
     *
     * @return the Observable performing the paginated import
     */
    @Override
    public Observable<List<Long>> importSelectedItems() {
        MetadataItemsImporter importer = new MetadataItemsImporter(refreshablePlugin, controller);

        // Items are imported in pages of 200 ids.
        return importer.importPaginated(getSelectedItemsIds(), 200);
    }

    /**
     * Retrieves the maximum size of the selected items.
     *
     * @return the maximum size in bytes
     */
    @Override
    public long getSelectedItemsMaxSize() {
        // Largest single item size, not the sum. For example, sizes 10, 40 and 25 give 40; an
        // empty selection gives 0. Blocks the caller until every tuple is read.
        return Observable.fromIterable(getSelectedItemsIds())
                .map(itemId -> MediaMetadataUtils.retrieveItemTuple(itemId, getDataTable()))
                .map(MediaMetadataUtils::getItemSize)
                .reduce(0L, Math::max)
                .blockingGet();
    }

    /**
     * Returns the number of the selected illicit items
     *
     * @return number of illicit items
     */
    @Override
    public int getSelectedIllicitItemsCount() {
        return selectedIllicitItems.size();
    }

    /**
     * Get all the IDs of the selected illicit items
     */
    @Override
    public Vector<Long> getSelectedIllicitItemsIds() {
        // Returns the field itself, so changes made by the caller alter this controller's state.
        return selectedIllicitItems;
    }

    @Override
    public boolean onSearchPressed() {
        // in selective sync view the search button should be hidden
        return false;
    }

    @Override
    public void saveState(Map<String, Object> viewState) {
        super.saveState(viewState);
    }

    @Override
    public void restoreState(Map<String, Object> viewState) {
        super.restoreState(viewState);
    }

    @Override
    protected boolean isDigitalLife() {
        return false;
    }

    @Override
    public Table getDataTable() {
        // Everything here reads from the excluded table, not the synced data table.
        return refreshablePlugin.getExcludedMetadataTable();
    }

    @Override
    public void setScanningInProgress(boolean scanningInProgress) {

        // Data is reloaded only when a scan ends; the progress bar follows the flag either way.
        if (!scanningInProgress) {
            notifyScanCompleted();
        }

        enableProgressBarVisibility(scanningInProgress);
    }

    @Override
    public void selectedItemsChanged() {
        super.selectedItemsChanged();

        if (view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            checkAndNotifyNewSelectedIllicitItems(((SelectiveUploadScreen) view.getContainerUiScreen()).getController());
        }
    }

    @Override
    public boolean onBackPressed() {

        // In folder mode the event is left to the caller. In item mode it goes back to the folder
        // list and is consumed.
        if (isFolderViewActive()) {
            return false;
        }

        // Turn off the section indicator, put the folder adapter back and hide the metadata view
        // before reloading, so the reload reflects folder mode.
        disableTimeFrameBucket();

        ((GallerySelectiveUploadView)view).setNativeFolderAdapterActive(true);
        view.setMetadataActive(false);

        reloadDataSetAndUpdateView();
        refreshHintText();

        ((ScreenBasicFragmentActivity)view.getContainerUiScreen()).invalidateOptionsMenu();

        return true;
    }

    public Cursor getNativeFolderMetadata() {
        // Built lazily; reloadNativeFolderMetadata clears it so the next read queries again.
        if (mNativefolderMetadata == null) {
            mNativefolderMetadata = computeNativeFolderMetadata();
        }

        return mNativefolderMetadata;
    }

    @Override
    public void reloadDataSetAndUpdateView() {
        // Routes the generic reload through reloadMetadata, so both the item cursor and the folder
        // cursor are refreshed.
        reloadMetadata();
    }

    @Override
    public void reloadMetadata() {
        super.reloadMetadata();

        // The folder cache is dropped after the item metadata reloads, then re-queried for the
        // view.
        reloadNativeFolderMetadata();
    }

    @Override
    public void onThumbnailLongClicked(final ThumbnailView thumbnailView) {
        // In folder mode a long press opens the folder instead of starting multi-select.
        if (isFolderViewActive()) {
            open(thumbnailView.getItem());
        } else {
            super.onThumbnailLongClicked(thumbnailView);
        }
    }

    @Override
    public Cursor computeMetadata() {
        QueryFilter filter = getDataTable().createQueryFilter();
        filter.setProjection(refreshablePlugin.createDataProjection());
        filter.setProjectionMap(refreshablePlugin.createDataProjectionMap());

        // Limits items to the last opened folder, newest first.
        filter.addValueFilter(getDataTable().getColIndexOrThrow("native_folder_name"), false, 6, mLastActiveNativeFolderFilterName);

        filter.setOrderBy("creation_date DESC");

        return queryWithQueryFilter(getDataTable(), filter);
    }

    public boolean shouldShowTimeFrameBucket() {
        return shouldShowTimeFrameBucket;
    }

    @Override
    protected String isItemSelectable(Long itemId) {

        final Tuple tuple = getTupleForItemId(itemId);

        // When the tuple exists, its size limit check alone decides selectability. The parent is
        // asked only when no tuple is found. An illicit item is recorded on the way, so its
        // selection can be warned about.
        if (tuple != null) {
            if (MediaMetadataUtils.isIllicit(tuple) && !illicitItems.contains(itemId)) {
                illicitItems.add(itemId);
            }
            return getItemNotSelectableErrorMessage(tuple, customization.getMaxAllowedFileSizeForItems());
        }

        return super.isItemSelectable(itemId);
    }

    @Override
    protected String computeActionBarTitle() {
        return getActionBarTitleStringWithMultiSelectEnabled();
    }

    @Override
    protected void updateView() {
        // The title is updated even when there is no view.
        if (view != null) {
            refreshMetadataView();
            refreshFoldersDataView();
            refreshNativeFolderView();
            refreshHintText();
        }
        updateActionBarTitle();
    }

    private void refreshHintText() {

        if (view == null) {
            return;
        }

        // Assumes the container is an AndroidSelectiveUploadScreen; any other screen makes this
        // cast throw.
        AndroidSelectiveUploadScreen screen = (AndroidSelectiveUploadScreen) view.getContainerUiScreen();

        if (isFolderViewActive()) {
            screen.updateUploadHint(localization.getLanguage("folder_view_hint_message"));
        } else {
            screen.updateUploadHint(localization.getLanguage("upload_hint_message"));
        }
    }

    /**
     * Acts only in folder mode: turns on the section indicator, shows item metadata, takes the
     * folder name from the tuple and reloads. A null tuple keeps the previous folder filter. The
     * options menu is invalidated in either mode.
     */
    protected void open(Tuple tuple) {
        if (isFolderViewActive()) {
            enableTimeFrameBucket();
            view.setMetadataActive(true);
            ((GallerySelectiveUploadView)view).setNativeFolderAdapterActive(false);

            if (tuple != null) {
                mLastActiveNativeFolderFilterName = tuple.getStringField(
                        tuple.getColIndexOrThrow("native_folder_name"));
            }

            reloadDataSetAndUpdateView();
            refreshHintText();
        }
        ((ScreenBasicFragmentActivity)view.getContainerUiScreen()).invalidateOptionsMenu();
    }

    /**
     * True only while a folder's items are shown; read through shouldShowTimeFrameBucket().
     */
    private boolean shouldShowTimeFrameBucket = false;

    private void enableTimeFrameBucket() {
        shouldShowTimeFrameBucket = true;
        ((GallerySelectiveUploadView)view).invalidateSectionIndicator();
    }

    private void disableTimeFrameBucket() {
        shouldShowTimeFrameBucket = false;
        ((GallerySelectiveUploadView)view).invalidateSectionIndicator();
    }

    /**
     * Enable/disable the visibility of the progress bar showed an the top when a scan is in progress
     *
     * @param visible true if the progress bar should be visible
     */
    private void enableProgressBarVisibility(boolean visible) {
        if (view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            ((SelectiveUploadScreen) view.getContainerUiScreen()).setVisibilityOfProgressBar(visible);
        }
    }

    /**
     * Fills the selectedIllicitItems vector with the newly selected illicit items, notifying the
     * presence of new items in order to display the dialog.
     *
     * @param controller SelectiveUploadScreenController controller on which will be called
     * onNewSelectedIllicitItems()
     */
    private void checkAndNotifyNewSelectedIllicitItems(
            SelectiveUploadScreenController controller) {

        // At the beginning, in no item has been selected as illicit item, we check two cases:
        // 1. There are no items marked as illicit in the current datamodel -> do nothing
        // 2. There are no items selected by the user -> do nothing

        if (illicitItems.isEmpty()) {
            // Case 1
            return;
        }

        if (selectedItemsIds.isEmpty()) {
            // Case 2
            return;
        }

        Vector<Long> newSelectedIllicitItems = new Vector<Long>();

        // Checks if one or more new illicit items has been selected by the user
        for (Long itemID : illicitItems) {
            // Builds the intersection of the illicit items and the current selection.
            if (selectedItemsIds.contains(itemID)) {
                newSelectedIllicitItems.add(itemID);
            }
        }

        // Updates the selected illicit items, now that we have the new selected items
        if (newSelectedIllicitItems.isEmpty()) {
            // If there are no illicit items selected by the user, they have been deselected and we
            // must clear the selected illicit item Vector
            selectedIllicitItems.clear();
        } else if (selectedIllicitItems.containsAll(newSelectedIllicitItems)) {
            // If the user is still selecting the same set of illicit items we have already notified,
            // we do not need to notify them again, we only have to update the vector
            selectedIllicitItems.clear();
            // The new set is a subset of what was already notified (for example {1,2} then {1}),
            // so the vector is updated without another notification.
            selectedIllicitItems.addAll(newSelectedIllicitItems);
        } else {
            // If a new illicit items has been selected we set the selected illicit items vector and
            // we trigger a call to onNewSelectedIllicitItems.
            selectedIllicitItems.clear();
            selectedIllicitItems.addAll(newSelectedIllicitItems);
            // With no controller the vector is still updated, but nobody is notified.
            if (controller != null) {
                controller.onNewSelectedIllicitItems();
            }
        }
    }

    private boolean isFolderViewActive() {
        return ((GallerySelectiveUploadView) view).isNativeFolderAdapterActive();
    }

    private Cursor computeNativeFolderMetadata() {
        return queryForNativeFolders(getDataTable());
    }

    private Cursor queryForNativeFolders(Table table) {

        return queryWithQueryFilter(table, getQueryFilter(table));
    }

    /**
     * On IOException the error is logged and null is returned, so callers can receive a null
     * cursor.
     */
    private Cursor queryWithQueryFilter(Table table, QueryFilter filter) {
        CursorQueryResult result;
        try {
            table.open();
            result = (CursorQueryResult) table.query(filter);
        } catch (IOException e) {
            com.gallavio.util.Log.error(() -> e.getMessage());
            result = null;
        }

        if (result != null) {
            return result.getCursor();
        }

        return null;
    }

    /**
     * One row per native folder name, sorted by name, with a per-folder count under the
     * ignore_preview alias.
     */
    private QueryFilter getQueryFilter(Table table) {
        QueryFilter filter = table.createQueryFilter();
        filter.setProjection(getProjection());
        filter.setProjectionMap(getProjectionMap());

        filter.addValueFilter(
                getDataTable().getColIndexOrThrow("native_folder_name"),
                true, /* negation */
                8,
                "NOT NULL" /* compare value */);

        filter.setGroupByColumn("native_folder_name");
        filter.setCountColumn(SQL_COMMAND_COUNT, SQL_COMMAND_COUNT_AS);
        filter.setOrderBy("native_folder_name ASC");
        // for each DISTINCT native_folder_name take the thumbnail of the item with MIN(id)
        filter.setHaving("MIN(id)");
        return filter;
    }

    @NonNull
    private Map<String, String> getProjectionMap() {
        Map<String, String> projectionMap = new HashMap<>();
        // Exposes id as _id, the column name Android cursor adapters look up.
        projectionMap.put("_id", "id AS _id");
        projectionMap.put("media_type", "media_type");
        return projectionMap;
    }

    @NonNull
    private String[] getProjection() {
        return new String[]{"_id", "media_type"};
    }

    private void invalidateNativeFolderMetadata() {
        mNativefolderMetadata = null;
    }

    private void reloadNativeFolderMetadata() {

        // Dropping the cache first makes refreshNativeFolderView run the query again.
        invalidateNativeFolderMetadata();

        refreshNativeFolderView();
    }

    private void refreshNativeFolderView() {

        if (view != null) {
            ((GallerySelectiveUploadView)view).updateNativeFolderMetadata(getNativeFolderMetadata());
        }
    }

    private void notifyScanCompleted() {

        // trace level
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "notifyScanCompleted");
        }

        reloadDataSetAndUpdateView();
    }
}
