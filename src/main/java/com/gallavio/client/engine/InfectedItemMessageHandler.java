/*
 * Batches infected-item bus messages into time windows and turns each window into a permanent
 * error notification. Messages are pushed into a subject that exists only between onRegister and
 * onUnregister, and buffer collects them per window. A window with one message gives a detailed
 * text naming the item for its source; a window with several gives one generic text. The source
 * plugin is found by matching the message's sync source against the registered plugins.
 */
package com.gallavio.client.engine;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.ErrorNotification;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.sync.SyncSource;
import com.gallavio.util.Log;
import com.gallavio.util.Pair;
import com.gallavio.util.RXUtils;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.FullBusMessageHandler;

import io.reactivex.subjects.PublishSubject;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Handle messages announcing the detection of infected items
 */
public class InfectedItemMessageHandler implements FullBusMessageHandler {

    private static final String TAG_LOG = InfectedItemMessageHandler.class.getSimpleName();

    private Localization localization;
    private RefreshablePluginManager refreshablePluginManager;
    /**
     * Created in onRegister, so receiveMessage relies on the handler having been registered first.
     */
    PublishSubject<InfectedItemMessage> messageSubject;

    public InfectedItemMessageHandler(Controller controller) {
        localization = controller.getLocalization();
        refreshablePluginManager = controller.getRefreshablePluginManager();
    }

    public boolean runOnSeparateThread() {
        return false;
    }

    public void receiveMessage(BusMessage message) {
        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "receiveMessage "+message);
        }
        if(message instanceof InfectedItemMessage) {
            messageSubject.onNext((InfectedItemMessage)message);
        }
    }

    /**
     * The window length, 5 seconds here. It is protected so it can be overridden, and it is read
     * once, in onRegister.
     */
    protected Pair<Integer, TimeUnit> retrieveBufferWindow() {
        return new Pair<Integer, TimeUnit>(5, TimeUnit.SECONDS);
    }

    @Override
    public void onRegister() {
        messageSubject = PublishSubject.create();

        final Pair<Integer, TimeUnit> windowTime = retrieveBufferWindow();
        // buffer emits a list at the end of every window, empty ones included.
        // distinctUntilChanged drops a list equal to the previous one, so a run of empty windows
        // passes only the first.
        messageSubject.buffer(windowTime.getLeft(), windowTime.getRight())
                      .distinctUntilChanged()
                      .subscribe(message -> handleBufferedMessages(message), RXUtils.LOG_ERROR);
    }

    @Override
    public void onUnregister() {
        // Completing the subject ends the pipeline; in RxJava, buffer first emits whatever it has
        // collected, so a last partial window is still handled.
        messageSubject.onComplete();
    }

    private void handleBufferedMessages(List<InfectedItemMessage> messages) {
        // An empty window matches neither branch and shows nothing.
        if (messages.size() == 1) {
            // If only one message arrived in the selected time frame,
            // then show the 'detailed' version of the notification
            handleSingleInfected(messages.get(0));
        } else if (messages.size() > 1) {
            // If more than one message arrived during the time frame,
            // then show the 'general' version of the notification
            handleMultipleInfected();
        }
    }

    private void handleSingleInfected(InfectedItemMessage message) {
        sendNotificationMessage(message.getItemName(), message.getSyncSource());
    }

    private void handleMultipleInfected() {
        String title = localization.getLanguage("notification_action_infected_item");
        String message = localization.getLanguage("infected_items_notification_generic_message");

        showNotification(title, message);
    }

    private void sendNotificationMessage(String itemName, SyncSource syncSource) {
        String title = localization.getLanguage("notification_action_infected_item");
        String message;

        SourcePlugin sourcePlugin = findSourcePluginFromSyncSource(syncSource);
        // The detailed text needs a known plugin and a non-empty item name. Otherwise the generic
        // single-item text is used.
        if (sourcePlugin != null && itemName != null && !itemName.isEmpty()) {
            String detailedRawMessage = localization.getLanguageWithSource("infected_item_notification_detailed_message", sourcePlugin.getTag());

            // The source-specific template has its ${ITEM_NAME} placeholder replaced with the
            // item's name.
            message = StringUtil.replaceAll(detailedRawMessage, "${ITEM_NAME}", itemName);
        } else {
            message = localization.getLanguage("infected_item_notification_generic_message");
        }

        showNotification(title, message);
    }

    protected void showNotification(String title, String message) {
        ErrorNotification .newInstance(title, message, ErrorNotification.PersistenceType.PERMANENT)
                .send();
    }

    private SourcePlugin findSourcePluginFromSyncSource(SyncSource syncSource) {
        if (syncSource == null) {
            return null;
        }

        Enumeration registeredSourcePlugins = refreshablePluginManager.getRegisteredSources();
        while (registeredSourcePlugins.hasMoreElements()) {
            SourcePlugin sourcePlugin = (SourcePlugin)registeredSourcePlugins.nextElement();
            // The comparison uses identity, so only the same SyncSource instance matches, not an
            // equal one.
            if (sourcePlugin != null && sourcePlugin.getSyncSource() == syncSource) {
                return sourcePlugin;
            }
        }

        return null;
    }
}
