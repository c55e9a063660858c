package com.gallavio.util.bus;

import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message bus of the application: delivers each message to the handlers registered for its
 * class.
 */
public class Bus {

    private static final String TAG_LOG = Bus.class.getSimpleName();

    private static Bus instance = null;

    private final Map<Class<?>, List<BusMessageHandler>> handlers =
            new HashMap<Class<?>, List<BusMessageHandler>>();

    protected Bus() {
    }

    public static synchronized Bus getInstance() {
        if (instance == null) {
            instance = new Bus();
        }
        return instance;
    }

    /**
     * Registers handler for the messages of class messageClass. A handler registered twice for
     * the same class receives each message once.
     */
    public void registerMessageHandler(Class<?> messageClass, BusMessageHandler handler) {
        synchronized (handlers) {
            List<BusMessageHandler> list = handlers.get(messageClass);
            if (list == null) {
                list = new ArrayList<BusMessageHandler>();
                handlers.put(messageClass, list);
            }
            if (list.contains(handler)) {
                return;
            }
            list.add(handler);
        }
        if (handler instanceof FullBusMessageHandler) {
            ((FullBusMessageHandler) handler).onRegister();
        }
    }

    public void unregisterMessageHandler(Class<?> messageClass, BusMessageHandler handler) {
        boolean removed = false;
        synchronized (handlers) {
            List<BusMessageHandler> list = handlers.get(messageClass);
            if (list != null) {
                removed = list.remove(handler);
                if (list.isEmpty()) {
                    handlers.remove(messageClass);
                }
            }
        }
        if (removed && handler instanceof FullBusMessageHandler) {
            ((FullBusMessageHandler) handler).onUnregister();
        }
    }

    /**
     * Delivers message to every handler registered for its class: on the calling thread, or on a
     * new thread for the handlers that ask for it. A handler's failure is logged and does not stop
     * the delivery to the others.
     */
    public void sendMessage(final BusMessage message) {
        List<BusMessageHandler> targets;
        synchronized (handlers) {
            List<BusMessageHandler> list = handlers.get(message.getClass());
            if (list == null) {
                return;
            }
            targets = new ArrayList<BusMessageHandler>(list);
        }
        for (final BusMessageHandler handler : targets) {
            if (handler.runOnSeparateThread()) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deliver(handler, message);
                    }
                });
                t.start();
            } else {
                deliver(handler, message);
            }
        }
    }

    private void deliver(BusMessageHandler handler, BusMessage message) {
        try {
            handler.receiveMessage(message);
        } catch (Exception e) {
            Log.error(TAG_LOG, "Handler " + handler + " failed on message " + message, e);
        }
    }
}
