package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.NotificationTriggerFactory.Type;
import com.gallavio.dal.DiscardedFeatureRepository;
import com.gallavio.dal.DiscardedTodayFeatureRepository;
import com.gallavio.util.Log;
import com.gallavio.util.RXUtils;
import com.gallavio.util.bus.Bus;

import io.reactivex.Maybe;

import java.util.HashMap;

/**
 * Picks one native notification per week, cycling through the enum order of
 * NotificationTriggerFactory.Type from the last type stored in the configuration and skipping
 * disabled or unregistered types.
 */
public class RoundRobinNativeNotificationHandler {
    
    private static final String TAG_LOG = RoundRobinNativeNotificationHandler.class.getSimpleName();

    private HashMap<NotificationTriggerFactory.Type , NotificationTrigger> notificationProviders;

    private Configuration getConfiguration() {
        return Controller.getInstance().getConfiguration();
    }

    /**
     * Creates fixed round robin handler with the notification providers of the factory.
     * Providers that return <code>false</code> from {@link NotificationTrigger#isEnabled()} will be skipped
     * in round robin.
     */
    public RoundRobinNativeNotificationHandler(Controller controller) {
        this.notificationProviders = NotificationTriggerFactory.getNotificationsProvidersMap(controller);
    }

    /**
     * Entry point to trigger round robin for native notification handling
     *
     * Clients in their business logic should hook into this method to trigger notifications.
     */
    public void checkAndNotifyIfNeeded(){
        Log.info(TAG_LOG, "Running native notification checker");
        // The Maybe is built eagerly, so the discard updates in getTodayNotificationType happen
        // here. An empty result stores nothing and sends nothing; errors only go to
        // RXUtils.LOG_ERROR.
        getTodayNotificationType()
                .toObservable()
                .subscribe(notificationTriggerType -> {
                    // The type and timestamp are stored before triggering, so the next weekly
                    // check and the next cycle start from this type.
                    getConfiguration().setLastNativeNotificationUserAlertType(notificationTriggerType);
                    getConfiguration().setLastNativeNotificationUserAlertTimestamp(System.currentTimeMillis());

                    // notify subscribers about the new today feature
                    Bus.getInstance().sendMessage(new NewTodayFeatureMessage());
                    handleNativeNotification(notificationTriggerType);
                }, RXUtils.LOG_ERROR);
    }
    
    private void handleNativeNotification(Type notificationTriggerType) {
        // verify type is registered and delegate notification
        if (notificationProviders.containsKey(notificationTriggerType) ){
            final NotificationTrigger notificationTrigger = getNotificationTrigger(notificationTriggerType);
            // Enablement is checked again at trigger time, as it may have changed since selection.
            if (notificationTrigger.isEnabled()) {
                notificationTrigger.trigger();
            }
        }
    }

    private NotificationTriggerFactory.Type getNextType(NotificationTriggerFactory.Type notificationTriggerType) {
        // Wraps to the first type after the last one, e.g. with 3 types, ordinal 2 gives (2 + 1) %
        // 3 = 0.
        final int nextIndex = (notificationTriggerType.ordinal() + 1) % NotificationTriggerFactory.Type.values().length;
        return NotificationTriggerFactory.Type.values()[nextIndex];
    }

    public NotificationTrigger getNotificationTrigger(Type type) {
        return notificationProviders.get(type);
    }
    
    /**
     * A type with no registered provider counts as disabled.
     */
    protected boolean isNotificationTypeEnabled(NotificationTriggerFactory.Type type) {
        if (notificationProviders.containsKey(type)) {
            return getNotificationTrigger(type).isEnabled();
        }
        return false;
    }

    /**
     * Returns a {@link Maybe} for a notification type that has to be shown.
     * It is empty if not enough time has passed since the last notification
     * or no notification type is enabled.
     */
    protected Maybe<NotificationTriggerFactory.Type> getTodayNotificationType() {
        // if a week didn't passed since last notification return empty
        if (!NotificationTrigger.isLastNotificationOlderThanAWeek()) {
            Log.debug(TAG_LOG, "not passed enough time since last notification");
            return Maybe.empty();
        }

        // check next enabled type (in cyclic round-robin style)
        final Type lastNativeNotificationUserAlertType = getConfiguration().getLastNativeNotificationUserAlertType();
        Log.debug(TAG_LOG, "last notification type was " + lastNativeNotificationUserAlertType);

        Type nextType = getNextType(lastNativeNotificationUserAlertType);
        // Stops when the cycle reaches the last type again, so it takes at most values().length -
        // 1 steps. If no other type is enabled, the last type itself is tested below and can be
        // picked again.
        while (nextType != lastNativeNotificationUserAlertType && !isNotificationTypeEnabled(nextType)) {
            nextType = getNextType(nextType);
            Log.debug(TAG_LOG, "possible next candidate: " + nextType);
        }
        if (isNotificationTypeEnabled(nextType)) {
            Log.debug(TAG_LOG, nextType + " is enabled, returning it");

            // update the discarded state of the previous and the new type
            handleHintDiscarding(lastNativeNotificationUserAlertType, nextType);
            return Maybe.just(nextType);
        }
        else {
            Log.debug(TAG_LOG, nextType + " is not enabled, returning empty");
            return Maybe.empty();
        }
    }

    private void handleHintDiscarding(Type lastNativeNotificationUserAlertType, Type newType) {
        // This check must run before clearing DiscardedTodayFeatureRepository below, or the
        // previous type would always be undone.
        if (!DiscardedTodayFeatureRepository.getInstance().isFeatureDiscarded(lastNativeNotificationUserAlertType)) {
            // undo the discard of the previous type unless it was discarded today
            DiscardedFeatureRepository.getInstance().undoDiscard(lastNativeNotificationUserAlertType);
        }
        // undo the discard of the new type
        DiscardedFeatureRepository.getInstance().undoDiscard(newType);

        // clear all today discarded
        DiscardedTodayFeatureRepository.getInstance().clear();
    }

}
