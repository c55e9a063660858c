/*
 * Forwards each call to the single Bus instance, which is created on first use, so callers need no
 * reference to it. The registration and delivery rules are the Bus's own.
 */
package com.gallavio.util.bus;

/**
 * Static access to the application {@link Bus}.
 */
public class BusService {

    public static void registerMessageHandler(Class<?> messageClass, BusMessageHandler handler) {
        Bus.getInstance().registerMessageHandler(messageClass, handler);
    }

    public static void unregisterMessageHandler(Class<?> messageClass, BusMessageHandler handler) {
        Bus.getInstance().unregisterMessageHandler(messageClass, handler);
    }

    public static void sendMessage(BusMessage message) {
        Bus.getInstance().sendMessage(message);
    }
}
