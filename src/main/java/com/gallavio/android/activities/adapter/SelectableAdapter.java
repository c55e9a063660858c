/*
 * Keeps RecyclerView selection as a set of item ids taken from getItemId, so a selection follows
 * its item rather than its position. Toggling or clearing notifies the affected positions so bound
 * rows redraw. Id-based operations find the position by a linear scan over getItemCount and skip
 * the notification when the id is not in the list. Reads go through getSelectedItemsIds, which
 * returns a new list each call.
 */
package com.gallavio.android.activities.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>{

    private final static String TAG = "SelectableAdapter";
    /**
     * TreeSet keeps ids unique and in ascending order.
     */
    private Set<Long> selectedItemsIds;

    public SelectableAdapter() {
        selectedItemsIds = new TreeSet<>();
    }

    public boolean isSelectedPosition(int position) {
        return getSelectedItemsIds().contains(getItemId(position));
    }

    public void toggleSelectionByPosition(int position) {
        final long id = getItemId(position);
        if (selectedItemsIds.contains(id)) {
            selectedItemsIds.remove(id);
        } else {
            selectedItemsIds.add(id);
        }
        notifyItemChanged(position);
    }

    public boolean isSelectedId(long id){
        return getSelectedItemsIds().contains(id);
    }

    public void toggleSelectionById(long id){
        if (selectedItemsIds.contains(id)) {
            selectedItemsIds.remove(id);
        } else {
            selectedItemsIds.add(id);
        }
        int position = findPositionOfItem(id);
        if (position>=0){
            notifyItemChanged(position);
        }
    }

    public void clearSelection() {
        // Iterates a copy and notifies each visible row before the set is emptied.
        for(Long id:getSelectedItemsIds()){
            int position = findPositionOfItem(id);
            if (position>=0){
                notifyItemChanged(position);
            }
        }
        selectedItemsIds.clear();
    }

    /**
     * Returns the first position whose id matches, or -1; cost grows with getItemCount.
     */
    private int findPositionOfItem(long id){
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if (getItemId(i)==id){
                return i;
            }
        }
        return -1;
    }

    public int getSelectedItemCount() {
        return selectedItemsIds.size();
    }

    public List<Long> getSelectedItemsIds() {
        List<Long> result = new ArrayList<>(selectedItemsIds.size());
        result.addAll(selectedItemsIds);
        return result;
    }
}
