/*
 * Builds a cold observable. Each subscriber registers its own bus handler and receives the current
 * flag at once. The handler is removed when that subscriber disposes.
 */
package com.gallavio.util.rx;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import io.reactivex.Observable;

/**
 * Whether the user's credentials must be checked again (the transfers wait meanwhile): the
 * current value, then the new one after each credentials change on the bus.
 */
public class RxCredentialsCheckPending {

    public static Observable<Boolean> observe() {
        return Observable.<Boolean>create(emitter -> {
            BusMessageHandler handler = new BusMessageHandler() {
                public void receiveMessage(BusMessage message) {
                    // The handler is registered only for ConfigurationChangeMessage, so the cast
                    // holds. Changes of any other type emit nothing.
                    if (((Configuration.ConfigurationChangeMessage) message).getType() == Configuration.CHANGE_CREDENTIALS) {
                        emitter.onNext(isPending());
                    }
                }

                // Values are emitted on whichever thread sends the configuration change, not on a
                // thread the bus starts.
                public boolean runOnSeparateThread() {
                    return false;
                }
            };
            // The handler is registered before the first value is emitted, so a change arriving in
            // between is not missed. Any repeated value that results is dropped by
            // distinctUntilChanged.
            BusService.registerMessageHandler(Configuration.ConfigurationChangeMessage.class, handler);
            emitter.setCancellable(() -> BusService.unregisterMessageHandler(Configuration.ConfigurationChangeMessage.class, handler));
            emitter.onNext(isPending());
        }).distinctUntilChanged();
    }

    private static boolean isPending() {
        return Controller.getInstance().getConfiguration().isCredentialsCheckPending();
    }
}
