package com.gallavio.client.controller;

import com.gallavio.storage.Table;

import java.util.List;
import java.util.Vector;

import io.reactivex.Observable;

/**
 * Controller of a view whose items the user selects for upload. The items shown are not yet in
 * the app (they come from the excluded metadata); the selected ones are imported, then uploaded.
 */
public interface SelectiveUploadViewController {

    /**
     * Imports the selected items into the source's metadata; emits the ids they got there.
     */
    Observable<List<Long>> importSelectedItems();

    /**
     * The size in bytes of the largest selected item, 0 when nothing is selected.
     */
    long getSelectedItemsMaxSize();

    int getSelectedIllicitItemsCount();

    Vector<Long> getSelectedIllicitItemsIds();

    /**
     * The table the items shown come from.
     */
    Table getDataTable();

    void setScanningInProgress(boolean scanningInProgress);

    boolean onSearchPressed();

    boolean supportsSearchFilter();

    void selectAllItems();

    void unselectAllItems();

    int getSelectedItemsCount();

    boolean areAllItemsSelected();

    void cancelFilter();

    boolean isFilteredBySearch();

    void setMultiSelectEnabled(boolean enabled);

    /**
     * @return true when the view handled the back (for example leaving a folder or a filter)
     */
    boolean onBackPressed();
}
