package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase Messaging's RemoteMessage: one push message, its data entries and, when it
 * carries one, the notification to show. Made by {@link FirebaseMessagingService} from the intent
 * that delivers it.
 */
public class RemoteMessage {

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Map<String, String> data;
    private final Notification notification;

    RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }
}
