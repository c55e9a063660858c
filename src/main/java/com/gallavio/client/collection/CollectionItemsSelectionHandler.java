/*
 * Tracks which collection positions are selected and decides what a click does. A long click turns
 * on multi-select and selects the item. While multi-select is on, a click toggles the item's
 * selection; otherwise the click opens the item through the previewer. Each method that changes
 * the selection calls selectedItemsChanged, an empty hook that subclasses can override.
 */
package com.gallavio.client.collection;

import com.gallavio.client.ui.view.ThumbnailView;

import java.util.ArrayList;
import java.util.List;

public class CollectionItemsSelectionHandler {

    private boolean multiSelectEnabled = false;

    /**
     * Positions are kept in the order they were selected. setItemSelected adds without checking
     * for duplicates, so the click handlers only add positions that are not already selected.
     */
    private final List<Integer> selectedItems = new ArrayList<>();

    private final Collection collection;

    private final CollectionItemPreviewer collectionItemPreviewer;

    public CollectionItemsSelectionHandler(Collection collection, CollectionItemPreviewer collectionItemPreviewer) {
        this.collection = collection;
        this.collectionItemPreviewer = collectionItemPreviewer;
    }

    public void onItemClick(int position, ThumbnailView thumbnailView) {
        if (isMultiSelectEnabled()) {
            setItemSelected(position, thumbnailView, !isItemSelected(position));
        } else {
            openItem(position);
        }
    }

    public void onItemLongClick(int position, ThumbnailView thumbnailView) {
        if (!isMultiSelectEnabled()) {
            setMultiSelectEnabled(true);
        }
        if (!isItemSelected(position)) {
            setItemSelected(position, thumbnailView, true);
        }
    }

    public void selectAll() {
        for(int i = 0; i < collection.getItemsCount(); i++) {
            // Positions that are already selected are skipped to avoid duplicates. ThumbnailViews
            // are not updated here.
            if (!selectedItems.contains(i)) {
                selectedItems.add(i);
            }
        }
        selectedItemsChanged();
    }

    public void deselectAll() {
        selectedItems.clear();
        selectedItemsChanged();
    }


    public List<Integer> getSelectedItems() {
        // Returns the live list itself, so any change a caller makes to it changes the selection.
        return selectedItems;
    }

    public boolean isItemSelected(int position) {
        return selectedItems.contains(position);
    }

    public int getSelectedItemsCount() {
        return selectedItems.size();
    }

    public void setMultiSelectEnabled(boolean multiSelectEnabled) {
        this.multiSelectEnabled = multiSelectEnabled;
    }

    private void openItem(int position) {
        // With no previewer, a click outside multi-select does nothing.
        if (collectionItemPreviewer != null) {
            collectionItemPreviewer.openCollectionItem(position);
        }
    }

    public boolean isMultiSelectEnabled() {
        return multiSelectEnabled;
    }

    protected void setItemSelected(int position, ThumbnailView thumbnailView, boolean selected) {
        thumbnailView.setItemSelected(selected);
        if (selected) {
            selectedItems.add(position);
        } else {
            // The cast to Integer calls List.remove(Object), which removes the value. remove(int)
            // would remove whatever element sits at index position.
            selectedItems.remove((Integer)position);
        }
        selectedItemsChanged();
    }

    protected void selectedItemsChanged() {
        // NO-OP
    }
}
