package com.gallavio.client.controller;

import com.gallavio.client.source.Label;
import com.gallavio.util.bus.BusMessage;

/**
 * Sent when a highlight has been saved as an album.
 */
public class HighlightSavedMessage extends BusMessage {

    private final Label output;

    public HighlightSavedMessage(Label output) {
        this.output = output;
    }

    /**
     * The album the highlight was saved as.
     */
    public Label getOutput() {
        return output;
    }
}
