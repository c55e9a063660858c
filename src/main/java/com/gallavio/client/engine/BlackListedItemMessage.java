package com.gallavio.client.engine;

import com.gallavio.storage.Tuple;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Sent when an item failed to upload too many times and was removed from the digital life. The
 * item is as it is stored after the removal (null when no row is left).
 */
public class BlackListedItemMessage extends BusMessage {

    private final Tuple item;
    private final SyncSource syncSource;

    public BlackListedItemMessage(Tuple item, SyncSource syncSource) {
        this.item = item;
        this.syncSource = syncSource;
    }

    public Tuple getItem() {
        return item;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }
}
