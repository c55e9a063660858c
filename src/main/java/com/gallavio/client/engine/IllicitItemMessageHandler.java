package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Tells the user that an uploaded item was found illicit by the server, with the same buffering
 * as the infected items (one detailed notification, or one generic for several items).
 */
public class IllicitItemMessageHandler extends InfectedItemMessageHandler {

    private static final String TAG_LOG = IllicitItemMessageHandler.class.getSimpleName();

    private final Controller controller;

    public IllicitItemMessageHandler(Controller controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public void receiveMessage(com.gallavio.util.bus.BusMessage message) {
        if (message instanceof IllicitItemMessage) {
            IllicitItemMessage illicit = (IllicitItemMessage) message;
            Log.debug(TAG_LOG, "receiveMessage " + message);
            super.receiveMessage(new InfectedItemMessage(illicit.getItemName(), illicit.getSyncSource()) {
            });
        }
    }

    @Override
    protected void showNotification(String title, String message) {
        // The texts of the infected handler are replaced by the illicit ones.
        String illicitTitle = controller.getLocalization().getLanguage("notification_action_illicit_item");
        String illicitMessage = controller.getLocalization().getLanguage("illicit_item_notification_generic_message");
        ErrorNotification.newInstance(illicitTitle, illicitMessage, ErrorNotification.PersistenceType.PERMANENT)
                .send();
    }
}
