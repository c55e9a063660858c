package com.gallavio.android.controller;

import android.app.Activity;

import com.gallavio.android.fragments.AndroidFileSelectiveUploadView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MetadataItemsImporter;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * File browser whose files are selected for upload. The selected files are found by their path
 * among the files source's items not yet in the app (its excluded metadata), and those are
 * imported. Files browsed from disk carry no illicit mark, and the browser has no search.
 */
public class AndroidFileSelectiveUploadViewController extends AndroidFileBrowserViewController
        implements SelectiveUploadViewController {

    private final AndroidFileSelectiveUploadView view;

    public AndroidFileSelectiveUploadViewController(AndroidFileSelectiveUploadView view, Controller controller) {
        super(view, controller);
        this.view = view;
    }

    private RefreshablePlugin getFilesPlugin() {
        return controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.FILES_ID);
    }

    @Override
    public Observable<List<Long>> importSelectedItems() {
        List<Long> ids = new ArrayList<>();
        for (File file : getSelectedFiles()) {
            Tuple item = MediaMetadataUtils.findItemForLocalFile(file, getDataTable());
            if (item != null) {
                ids.add((Long) item.getKey());
            }
        }
        return new MetadataItemsImporter(getFilesPlugin(), controller).importPaginated(ids, 200);
    }

    @Override
    public long getSelectedItemsMaxSize() {
        long maxSize = 0;
        for (File file : getSelectedFiles()) {
            maxSize = Math.max(maxSize, file.length());
        }
        return maxSize;
    }

    @Override
    public int getSelectedIllicitItemsCount() {
        return 0;
    }

    @Override
    public Vector<Long> getSelectedIllicitItemsIds() {
        return new Vector<>();
    }

    @Override
    public Table getDataTable() {
        return getFilesPlugin().getExcludedMetadataTable();
    }

    /**
     * A finished scan may have changed the folder: it is listed again.
     */
    @Override
    public void setScanningInProgress(boolean scanningInProgress) {
        if (!scanningInProgress) {
            reloadView();
        }
    }

    @Override
    public boolean onSearchPressed() {
        return false;
    }

    @Override
    public boolean supportsSearchFilter() {
        return false;
    }

    @Override
    public void selectAllItems() {
        selectAllFiles();
    }

    @Override
    public void unselectAllItems() {
        unselectAllFiles();
    }

    @Override
    public int getSelectedItemsCount() {
        return getSelectedFiles().size();
    }

    @Override
    public boolean areAllItemsSelected() {
        return getSelectedItemsCount() == getSelectableFilesCount();
    }

    @Override
    public void cancelFilter() {
    }

    @Override
    public boolean isFilteredBySearch() {
        return false;
    }

    /**
     * Files are always picked one by one; leaving multiselect drops the selection.
     */
    @Override
    public void setMultiSelectEnabled(boolean enabled) {
        if (!enabled) {
            unselectAllFiles();
        }
    }

    /**
     * Select all / select none are offered when the folder holds files that can be selected.
     */
    public boolean isSelectAllAvailable() {
        return getSelectableFilesCount() > 0;
    }

    /**
     * Select all while some selectable file is not selected, otherwise select none.
     */
    public boolean isSelectAllVisible() {
        return !areAllItemsSelected();
    }

    /**
     * The menu items depend on the selection: it is prepared again.
     */
    @Override
    protected void selectedItemsChanged() {
        super.selectedItemsChanged();
        Activity activity = view.getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }
}
