package com.gallavio.photoedit;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent on the bus once the edited copy of a picture is stored; the id is the key of the new item.
 */
public class PhotoEditedBusMessage extends BusMessage {

    private final Long itemId;

    public PhotoEditedBusMessage(Long itemId) {
        this.itemId = itemId;
    }

    public Long getItemId() {
        return itemId;
    }
}
