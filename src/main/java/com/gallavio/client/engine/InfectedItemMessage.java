/*
 * Carries the file name and sync source of an item the server rejected as infected, so a bus
 * listener can tell the user which item and source it was.
 */
package com.gallavio.client.engine;

import com.gallavio.sync.SyncSource;
import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the server marks an uploaded item as infected.
 */
public class InfectedItemMessage extends BusMessage {

    private final String itemName;
    private final SyncSource syncSource;

    public InfectedItemMessage(String itemName, SyncSource syncSource) {
        this.itemName = itemName;
        this.syncSource = syncSource;
    }

    public String getItemName() {
        return itemName;
    }

    public SyncSource getSyncSource() {
        return syncSource;
    }
}
