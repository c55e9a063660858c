/*
 * Backs a playback with an in-memory vector of item locations, filled once from the constructor
 * arguments; afterwards the list only shrinks through removal. The copy, the lookup and the
 * removal each lock the vector, so each sees one consistent list.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;

import java.util.Vector;

/**
 * A playback over a fixed list of items.
 */
public class ItemLocationArrayPlayback extends Playback {

    private final Vector<ItemLocation> itemLocations = new Vector<ItemLocation>();

    public ItemLocationArrayPlayback(ItemLocation... itemLocations) {
        for (ItemLocation itemLocation : itemLocations) {
            this.itemLocations.addElement(itemLocation);
        }
    }

    @Override
    public ItemLocation[] getItemLocations() {
        synchronized (itemLocations) {
            ItemLocation[] res = new ItemLocation[itemLocations.size()];
            // The copy is taken under the lock, so its size and content agree.
            itemLocations.copyInto(res);
            return res;
        }
    }

    @Override
    public ItemLocation getItemAt(Position itemPosition) {
        Integer track = itemPosition.getTrack();
        synchronized (itemLocations) {
            // A null or out-of-range track gives the empty item instead of an exception; e.g.
            // track 3 of a 3-item list.
            if (track == null || track < 0 || track >= itemLocations.size()) {
                return ItemLocation.NO_ITEM_LOCATION;
            }
            return itemLocations.elementAt(track);
        }
    }

    @Override
    public boolean removeItem(Long localId, RefreshablePlugin plugin) {
        synchronized (itemLocations) {
            for (int i = 0; i < itemLocations.size(); i++) {
                ItemLocation itemLocation = itemLocations.elementAt(i);
                // Plugins are compared by identity, and only the first match is removed.
                if (localId.equals(itemLocation.getId()) && plugin == itemLocation.getPlugin()) {
                    itemLocations.removeElementAt(i);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int size() {
        return itemLocations.size();
    }
}
