package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Messaging's FirebaseMessagingService (there is no push service here): a
 * message delivered to the service as an intent (action com.google.firebase.MESSAGING_EVENT) is
 * handed to onMessageReceived on a worker thread. Every string extra is a data entry, except
 * "notification.title" and "notification.body", which make the message's notification.
 */
public abstract class FirebaseMessagingService extends IntentService {

    public static final String EXTRA_NOTIFICATION_TITLE = "notification.title";
    public static final String EXTRA_NOTIFICATION_BODY = "notification.body";

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    public abstract void onMessageReceived(RemoteMessage message);

    @Override
    protected void onHandleIntent(Intent intent) {
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !key.equals(EXTRA_NOTIFICATION_TITLE) && !key.equals(EXTRA_NOTIFICATION_BODY)) {
                    data.put(key, (String) value);
                }
            }
        }
        RemoteMessage.Notification notification = null;
        if (intent.hasExtra(EXTRA_NOTIFICATION_TITLE) || intent.hasExtra(EXTRA_NOTIFICATION_BODY)) {
            notification = new RemoteMessage.Notification(intent.getStringExtra(EXTRA_NOTIFICATION_TITLE),
                    intent.getStringExtra(EXTRA_NOTIFICATION_BODY));
        }
        onMessageReceived(new RemoteMessage(data, notification));
    }
}
