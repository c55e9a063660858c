/*
 * Drives a full-source thumbnail grid. While a label filter is active, it counts how many selected
 * items are not owned by the current user and uses that count to show or hide the share and
 * multi-select delete actions. selectItem and unselectItem adjust the count one item at a time.
 * selectAllItems replaces the count with the result of a background query, and unselectAllItems
 * cancels that query and zeroes the count. updateActionBarActions reads the count after the parent
 * has built the menu. Without a label filter the count is left alone and only share visibility
 * depends on the selection.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.view.MenuItem;

import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.FolderThumbnailView;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.FolderView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.util.Log;
import com.jazz.androidsync.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class AndroidChronologicalFullViewController extends AndroidFullSourceViewController {

    private static final String TAG_LOG = AndroidChronologicalFullViewController.class.getSimpleName();

    /**
     * Number of selected items whose tuple is not owned by the current user. It is maintained only
     * while a label filter is active and read by updateActionBarActions to decide share and delete
     * visibility.
     */
    private int numOtherItemsSelected = 0;

    /**
     * Pending background count from selectAllItems. It is disposed before a new one starts and on
     * unselect-all, so a late result cannot overwrite a counter that was just reset.
     */
    private Disposable otherItemsQuery;

    /**
     * Held only in memory; saveState and restoreState add nothing of their own, so the order is
     * not persisted here.
     */
    private ThumbnailsGridViewController.ViewOrder mViewOrder = ThumbnailsGridViewController.ViewOrder.DEFAULT;

    public AndroidChronologicalFullViewController(FullSourceView view, Controller controller) {
        super(view, controller);
    }

    @Override
    public FolderView createFolderView() {
        // Requires the view's container screen to be an Activity, since it is cast without a
        // check.
        return new FolderThumbnailView((Activity) view.getContainerUiScreen());
    }

    @Override
    protected void selectItem(Long itemId) {

        // unselectItem applies the same test, so the counter stays balanced only if an item's
        // filter and owner state are the same at select and unselect.
        if (isFilteredByLabel() && !MediaMetadataUtils.isCurrentUserTheOwner(getTupleForItemId(itemId))) {
            numOtherItemsSelected++;
        }

        super.selectItem(itemId);
    }

    @Override
    protected void unselectItem(Long itemId) {

        if (isFilteredByLabel() && !MediaMetadataUtils.isCurrentUserTheOwner(getTupleForItemId(itemId))) {
            numOtherItemsSelected--;
        }

        super.unselectItem(itemId);
    }

    @Override
    public void unselectAllItems() {

        if (isFilteredByLabel()) {
            if (otherItemsQuery != null) {
                otherItemsQuery.dispose();
            }
            numOtherItemsSelected = 0;
        }

        super.unselectAllItems();
    }

    @Override
    public void selectAllItems() {
        // The parent selects everything first; the counter is then corrected asynchronously, so
        // the menu briefly reflects the old count.
        super.selectAllItems();

        if (isFilteredByLabel()) {
            MediaSourcePlugin plugin = (MediaSourcePlugin) refreshablePlugin;
            if (plugin == null) {
                return;
            }

            try {
                if (otherItemsQuery != null) {
                    otherItemsQuery.dispose();
                }
                // Snapshot that lets changes made during the query survive: start at 2, one
                // other-user item unselected meanwhile leaves 1, and a result count of 10 gives 10
                // + (1 - 2) = 9.
                final int countBeforeResult = numOtherItemsSelected;
                // The query runs on the io scheduler and its result is delivered on the Android
                // main thread, so the counter and the menu are updated on the UI thread.
                otherItemsQuery = Observable.fromCallable(() -> plugin.getItemsOfOtherUsersForLabel(getLabelFilter().getId()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(otherItemsResult -> {
                            // A null result keeps the current counter and leaves the menu
                            // unchanged.
                            if (otherItemsResult != null) {
                                numOtherItemsSelected = otherItemsResult.getCount()
                                        + (numOtherItemsSelected - countBeforeResult);
                                updateActionBarActions();
                            }
                        }, e -> {
                            Log.error(TAG_LOG, () -> "error selecting items ", e);
                        });
            } catch (Exception e) {
                // Errors raised while setting up the subscription are logged only, and the counter
                // keeps the value it had before the query.
                Log.error(TAG_LOG, () -> "Error handling the 'select all'", e);
            }
        }
    }

    @Override
    protected boolean updateActionBarActions() {

        // When the parent reports that it did not handle the menu, nothing here touches it and
        // false is returned.
        boolean res = super.updateActionBarActions();

        if (res) {
            if (isFilteredByLabel()) {

                // The flag is passed straight to setVisible, so true shows share. Example: 3
                // selected with counter 1 gives false, so share is hidden.
                boolean hideShareButton = selectedItemsIds.size() > 0 &&
                        numOtherItemsSelected <= 0;

                MenuItem shareMenuItem = menu.findItem(R.id.menuid_share);
                if (shareMenuItem != null) {
                    shareMenuItem.setVisible(hideShareButton);
                }

                // Same rule for delete: visible only with a non-empty selection and no other-user
                // item in it.
                boolean hideDeleteIcon = selectedItemsIds.size() > 0 &&
                        numOtherItemsSelected <= 0;

                MenuItem deleteItem = menu.findItem(R.id.menuid_multiselect_delete);
                if (deleteItem != null) {
                    deleteItem.setVisible(hideDeleteIcon);
                }

            } else {
                // Without a label filter, share shows whenever anything is selected, and delete
                // keeps whatever state the parent gave it.
                MenuItem shareMenuItem = menu.findItem(R.id.menuid_share);
                if (shareMenuItem != null) {
                    shareMenuItem.setVisible(selectedItemsIds.size() > 0);
                }
            }

            // the parent class adds the share button
            // we want to hide it in case at least one item of another user is selected
            return true;
        }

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
    public boolean supportsSearchFilter() {
        return true;
    }

    @Override
    public boolean supportsFolderFilter() {
        return true;
    }

    @Override
    public boolean supportsLabelFilter() {
        return true;
    }

    @Override
    public ThumbnailsGridViewController.ViewOrder getCurrentOrder() {
        return mViewOrder;
    }

    @Override
    public void setViewOrder(ThumbnailsGridViewController.ViewOrder order) {
        mViewOrder = order;
    }
}
