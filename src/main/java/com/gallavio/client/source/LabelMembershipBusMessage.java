package com.gallavio.client.source;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the membership of items in labels changed; key is the changed row key, or null for a
 * change of the whole table.
 */
public class LabelMembershipBusMessage extends BusMessage {

    private final Action action;
    private final Object key;

    public LabelMembershipBusMessage(Action action, Object key) {
        this.action = action;
        this.key = key;
    }

    public Action getAction() {
        return action;
    }

    public Object getKey() {
        return key;
    }
}
