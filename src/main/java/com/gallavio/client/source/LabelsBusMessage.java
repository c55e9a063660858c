/*
 * Carries the id of a changed label and the kind of change as a bus payload; both are set at
 * construction and only read afterwards.
 */
package com.gallavio.client.source;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when a label was changed or deleted.
 */
public class LabelsBusMessage extends BusMessage {

    private final long labelId;
    private final Action action;

    public LabelsBusMessage(long labelId, Action action) {
        this.labelId = labelId;
        this.action = action;
    }

    public long getLabelId() {
        return labelId;
    }

    public Action getAction() {
        return action;
    }
}
