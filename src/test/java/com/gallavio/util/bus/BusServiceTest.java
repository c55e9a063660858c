/*
 * Registers Recorder handlers on the static BusService under a message class, sends a message, and
 * checks which recorders got it. It also checks the register and unregister callbacks. Because the
 * bus is static and shared across tests, handlers are unregistered before each test ends.
 */
package com.gallavio.util.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BusServiceTest {

    /**
     * Empty subclasses used only as distinct keys to route messages by class.
     */
    static class UploadMessage extends BusMessage {
    }

    static class DownloadMessage extends BusMessage {
    }

    static class Recorder implements FullBusMessageHandler {
        final List<BusMessage> received = new ArrayList<BusMessage>();
        /**
         * Counts onRegister calls minus onUnregister calls: 1 after a registration, 0 after
         * registering and unregistering.
         */
        int registrations = 0;

        @Override
        public void receiveMessage(BusMessage message) {
            received.add(message);
        }

        @Override
        public boolean runOnSeparateThread() {
            // The tests check received right after sendMessage, with no waiting, while this
            // returns false.
            return false;
        }

        @Override
        public void onRegister() {
            registrations++;
        }

        @Override
        public void onUnregister() {
            registrations--;
        }
    }

    @Test
    public void messagesReachOnlyTheHandlersOfTheirType() {
        Recorder uploads = new Recorder();
        Recorder downloads = new Recorder();
        BusService.registerMessageHandler(UploadMessage.class, uploads);
        BusService.registerMessageHandler(DownloadMessage.class, downloads);
        try {
            UploadMessage message = new UploadMessage();
            BusService.sendMessage(message);

            assertEquals(1, uploads.received.size());
            assertSame(message, uploads.received.get(0));
            assertEquals(0, downloads.received.size());
            assertEquals(1, uploads.registrations);
        } finally {
            BusService.unregisterMessageHandler(UploadMessage.class, uploads);
            BusService.unregisterMessageHandler(DownloadMessage.class, downloads);
        }
    }

    @Test
    public void unregisteredHandlerGetsNothing() {
        Recorder handler = new Recorder();
        BusService.registerMessageHandler(UploadMessage.class, handler);
        // Unregistered before sending, so the message must find no handler and the count must be
        // back to 0.
        BusService.unregisterMessageHandler(UploadMessage.class, handler);

        BusService.sendMessage(new UploadMessage());

        assertEquals(0, handler.received.size());
        assertEquals(0, handler.registrations);
    }
}
