/*
 * Receives Firebase Cloud Messaging pushes and routes them by their content. A message carrying a
 * notification body is shown as a system notification that opens the home screen, with the
 * message's data as intent extras. Any other message is treated as a data push and passed to
 * GCMController, but only when it names a type.
 */
package com.gallavio.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.gallavio.android.activities.AndroidHomeScreen;
import com.gallavio.client.controller.GCMController;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jazz.androidsync.R;

import java.util.Map;

public class GCMMessageListenerService extends FirebaseMessagingService {

    private static final String TAG_LOG = "GCMMessageListenerService";

    private static final String RECIPIENT = "userId";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The app is initialized from the application context before the message is handled,
        // whatever started the process.
        AppInitializer.i(this.getApplicationContext());

        Log.debug(TAG_LOG, () -> "FCM Push notification received");

        // Only a notification with a non-null body takes this branch. A notification with just a
        // title, or no notification at all, falls through to the data path.
        if (message.getNotification() != null
                && message.getNotification().getBody() != null) {
                Log.info(TAG_LOG, () -> "Received remote notification with body: showing it as native notification");
                this.sendNotification(message);
        } else {
            Bundle bundle = new Bundle();
            for (Map.Entry<String,String> entry : message.getData().entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            this.handleOMHPush(message.getData());
        }
    }

    /**
     * Create and show a simple notification containing the message.
     */
    private void sendNotification(RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();

        // Parse the properties in the message and add as bundle in intent
        Bundle bundle = new Bundle();
        // Every data entry is copied as a string extra, and replaceExtras makes these the intent's
        // only extras, so the home screen can read the push's data.
        for (Map.Entry<String,String> entry : message.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        Intent intent = new Intent(this, AndroidHomeScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Add a bundle for handling the incoming message
        intent.replaceExtras(bundle);

        // The request code is 0 for every push, so FLAG_UPDATE_CURRENT rewrites the extras of any
        // earlier pending intent. FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = ChannelIdProvider
                .from(this, new AndroidLocalization(this))
                .getNotificationChannelId(ChannelIdProvider.Channel.FIREBASE_NOTIFICATION_CHANNEL);

        // Auto-cancel removes the notification when the user taps it to open the pending intent.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .setSmallIcon(R.drawable.ic_logo_notify)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // This could be incremented every time we post a new notification, in order to keep
        // track of them in the NotificationDrawer
        int notificationId = 0;
        // With a fixed id of 0, each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private void handleOMHPush(Map<String, String> pushBundle) {
        // The type of the message is sent as a parameter
        String pushType = pushBundle.get("type");

        // A missing or empty "type" drops the whole message; otherwise the full data map goes to
        // GCMController.
        if (pushType == null || StringUtil.isNullOrEmpty(pushType)) {
            // Messages without a type are ignored
            return;
        }
        GCMController.handlePush(pushBundle);
    }
}
