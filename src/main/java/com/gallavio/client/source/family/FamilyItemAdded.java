package com.gallavio.client.source.family;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when an item was added to the family hub by the refresh.
 */
public class FamilyItemAdded extends BusMessage {

    private final Long itemId;

    public FamilyItemAdded(Long itemId) {
        this.itemId = itemId;
    }

    public Long getItemId() {
        return itemId;
    }
}
