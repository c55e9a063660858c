package com.gallavio.client.controller;

import com.gallavio.client.source.FoldersBusMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * Turns folder bus messages into a metadata change notification for one optional listener.
 */
public class FoldersTableEventHandler implements BusMessageHandler {

    private MetadataChangeListener listener;

    public void setListener(MetadataChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void receiveMessage(BusMessage message) {

        // Check that the message is of the correct type
        if (!(message instanceof FoldersBusMessage)) {
            // The message type is not handled by this class.
            return;
        }

        // The message is an instance of FoldersBusMessage

        if (listener != null) {
            // With no listener set, the message is consumed silently.
            listener.metadataChanged();
        }

    }

    @Override
    public boolean runOnSeparateThread() {
        // Asks the bus not to run the listener on the posting thread.
        return true;
    }
}
