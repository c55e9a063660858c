/*
 * Turns each LabelMembershipBusMessage received from the bus into a metadataChanged call on the
 * listener given to setListener. Other message types are ignored, and so is everything while the
 * listener is null, so clearing the listener silences it.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.LabelMembershipBusMessage;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

public class LabelMembershipTableEventHandler implements BusMessageHandler {
    private MetadataChangeListener listener;

    public void setListener(MetadataChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void receiveMessage(BusMessage msg) {
        if (!(msg instanceof LabelMembershipBusMessage)) {
            return;
        }

        if (listener != null) {
            listener.metadataChanged();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return true;
    }
}
