package com.gallavio.util.bus;

/**
 * A handler that is also told when it is registered and unregistered.
 */
public interface FullBusMessageHandler extends BusMessageHandler {

    void onRegister();

    void onUnregister();
}
