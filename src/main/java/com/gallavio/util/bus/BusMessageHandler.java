package com.gallavio.util.bus;

/**
 * Receives the messages of the types it is registered for.
 */
public interface BusMessageHandler {

    /**
     * Called for every message of a registered type.
     */
    void receiveMessage(BusMessage message);

    /**
     * true: the message is delivered on a new thread; false: on the thread that sends it.
     */
    boolean runOnSeparateThread();
}
