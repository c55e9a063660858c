package com.gallavio.client.notification;

import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusService;

/**
 * An operation completed without errors, sent on the bus.
 */
public class SuccessNotification extends BusMessage {

    public static void sendNew() {
        BusService.sendMessage(new SuccessNotification());
    }
}
