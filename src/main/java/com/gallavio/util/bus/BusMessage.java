package com.gallavio.util.bus;

/**
 * Base class of every message sent on the {@link Bus}. Handlers are registered for the exact
 * class of the messages they want.
 */
public abstract class BusMessage {

    /**
     * What happened to the object a message is about.
     */
    public enum Action {
        ADDED,
        UPDATED,
        DELETED
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
