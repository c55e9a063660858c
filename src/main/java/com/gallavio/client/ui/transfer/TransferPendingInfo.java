/*
 * Counts the waiting items and keeps the first one's info and whether any item is blocked, with
 * value-based equality.
 */
package com.gallavio.client.ui.transfer;

import com.gallavio.client.controller.ItemInfo;

public class TransferPendingInfo {
    /**
     * Public and mutable; equals and hashCode read these fields, so changing one after the object
     * is stored as a hash key changes its hash.
     */
    public int itemsCount;
    public boolean hasBlockedItems;
    public ItemInfo firstItemInfo;

    public TransferPendingInfo(int itemsCount, ItemInfo firstItemInfo, boolean hasBlockedItems) {
        this.itemsCount = itemsCount;
        this.firstItemInfo = firstItemInfo;
        this.hasBlockedItems = hasBlockedItems;
    }

    @Override
    public String toString() {
        return "TransferPendingInfo{" + "itemsCount=" + itemsCount +
                ", hasBlockedItems=" + hasBlockedItems +
                ", firstItemInfo=" + firstItemInfo +
                '}';
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        TransferPendingInfo that = (TransferPendingInfo) o;

        //noinspection SimplifiableIfStatement
        if (itemsCount != that.itemsCount) return false;

        if (hasBlockedItems != that.hasBlockedItems) return false;

        return firstItemInfo != null ? firstItemInfo.equals(that.firstItemInfo) : that.firstItemInfo == null;
    }

    @Override
    public int hashCode() {

        // Example with three items, blocked, and no first item: 3 times 31 plus 1 is 94, then 94
        // times 31 plus 0 is 2914.
        int result = itemsCount;

        result = 31 * result + (hasBlockedItems ? 1 : 0);
        result = 31 * result + (firstItemInfo != null ? firstItemInfo.hashCode() : 0);
        return result;
    }
}
