package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the data of a PIM source (contacts) changed.
 */
public class PimChangedMessage extends BusMessage {

    private final SourcePlugin source;

    public PimChangedMessage(SourcePlugin source) {
        this.source = source;
    }

    public SourcePlugin getSource() {
        return source;
    }
}
