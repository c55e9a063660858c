/*
 * Immutable pair of an item id and its RefreshablePlugin. It is compared by value on both fields,
 * with null-tolerant equals and hashCode, so equal pairs work as lookup keys, as in the transfer
 * monitor calls. NO_ITEM_INFO is a shared instance with id 0 and no plugin.
 */
package com.gallavio.client.controller;

import com.gallavio.client.refreshable.RefreshablePlugin;

public class ItemInfo {

    public final static ItemInfo NO_ITEM_INFO = new ItemInfo(0l, null);
    public final Long itemId;
    public final RefreshablePlugin refreshablePlugin;

    public static ItemInfo from(Long itemId, RefreshablePlugin refreshablePlugin) {
        return new ItemInfo(itemId, refreshablePlugin);
    }

    public ItemInfo(Long itemId, RefreshablePlugin refreshablePlugin) {
        this.itemId = itemId;
        this.refreshablePlugin = refreshablePlugin;
    }

    @Override
    public String toString() {
        return "ItemInfo{" +
                "itemId=" + itemId +
                ", refreshablePlugin=" + refreshablePlugin +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemInfo itemInfo = (ItemInfo) o;

        if (itemId != null ? !itemId.equals(itemInfo.itemId) : itemInfo.itemId != null)
            return false;
        return refreshablePlugin != null ? refreshablePlugin.equals(itemInfo.refreshablePlugin) : itemInfo.refreshablePlugin == null;
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes as 31 * id hash + plugin hash, with null counting as 0;
        // for example, a null id and a null plugin hash to 0.
        int result = itemId != null ? itemId.hashCode() : 0;
        result = 31 * result + (refreshablePlugin != null ? refreshablePlugin.hashCode() : 0);
        return result;
    }
}
