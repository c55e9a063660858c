package com.gallavio.domain.service.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.gallavio.client.localization.Localization;

/**
 * Gives the id of the notification channel a notification is posted on. From Android O on the
 * channel is created (with its localized name "notification_channel_name" + "__" + channel id) the
 * first time it is asked for; before O the id is only a name.
 */
public class ChannelIdProvider {

    public enum Channel {
        FIREBASE_NOTIFICATION_CHANNEL("firebase_notifications", NotificationManager.IMPORTANCE_DEFAULT),
        UPLOAD_TRANSFER_NOTIFICATION_CHANNEL("upload_transfers", NotificationManager.IMPORTANCE_LOW),
        DOWNLOAD_TRANSFER_NOTIFICATION_CHANNEL("download_transfers", NotificationManager.IMPORTANCE_LOW),
        AUTO_IMPORT_TROUBLE_NOTIFICATION_CHANNEL("auto_import_troubleshooting", NotificationManager.IMPORTANCE_DEFAULT);

        private final String id;
        private final int importance;

        Channel(String id, int importance) {
            this.id = id;
            this.importance = importance;
        }
    }

    private final Context context;
    private final Localization localization;

    private ChannelIdProvider(Context context, Localization localization) {
        this.context = context;
        this.localization = localization;
    }

    public static ChannelIdProvider from(Context context, Localization localization) {
        return new ChannelIdProvider(context, localization);
    }

    public String getNotificationChannelId(Channel channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.getNotificationChannel(channel.id) == null) {
                String name = localization.getLanguageWithTag("notification_channel_name", channel.id);
                notificationManager.createNotificationChannel(
                        new NotificationChannel(channel.id, name, channel.importance));
            }
        }
        return channel.id;
    }
}
