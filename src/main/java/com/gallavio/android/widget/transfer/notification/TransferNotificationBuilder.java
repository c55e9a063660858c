/*
 * Wraps a NotificationCompat.Builder in fluent setters named after transfer view fields, so a
 * renderer can fill in title, texts, progress, icons, intents and actions and then call build.
 * Each setter forwards to the wrapped builder and returns this, and the wrapper keeps no state
 * beyond that builder.
 */
package com.gallavio.android.widget.transfer.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.gallavio.client.engine.Progress;

public class TransferNotificationBuilder {

    private final NotificationCompat.Builder builder;

    public static TransferNotificationBuilder from(NotificationCompat.Builder builder) {
        return new TransferNotificationBuilder(builder);
    }

    private TransferNotificationBuilder(NotificationCompat.Builder builder) {
        this.builder = builder;
    }

    public TransferNotificationBuilder setTitle(String title) {
        builder.setContentTitle(title);
        return this;
    }

    public TransferNotificationBuilder setSubtitle(String subtitle) {
        builder.setContentText(subtitle);
        return this;
    }

    public TransferNotificationBuilder setDetails(String details) {
        builder.setSubText(details);
        return this;
    }

    /**
     * A maximum of 100, a current value of 0 and the indeterminate flag together show a moving bar
     * with no position.
     */
    public TransferNotificationBuilder setProgressIndeterminate() {
        builder.setProgress(100, 0, true);
        return this;
    }

    /**
     * Against a maximum of 100, the percentage is the bar's position, so 42 fills 42 of 100. A
     * null progress falls back to the indeterminate bar.
     */
    public TransferNotificationBuilder setProgress(Progress progress) {
        if (progress != null) {
            builder.setProgress(100, progress.getPercentage(), false);
        } else {
            builder.setProgress(100, 0, true);
        }
        return this;
    }

    /**
     * BitmapFactory.decodeFile reads the file on the calling thread and returns null when it
     * cannot decode it. A missing or unreadable thumbnail therefore leaves no large icon, just as
     * a null path does.
     */
    public TransferNotificationBuilder setLargeIcon(String thumbnailPath) {
        if (thumbnailPath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath);
            builder.setLargeIcon(bitmap);
        } else {
            builder.setLargeIcon(null);
        }
        return this;
    }

    public TransferNotificationBuilder setSmallIcon(int smallIcon) {
        builder.setSmallIcon(smallIcon);
        return this;
    }

    public TransferNotificationBuilder setActionIntent(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public TransferNotificationBuilder setDeleteIntent(PendingIntent intent) {
        builder.setDeleteIntent(intent);
        return this;
    }

    public TransferNotificationBuilder setOngoing(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    /**
     * Actions accumulate on the wrapped builder, so each call adds another button.
     */
    public TransferNotificationBuilder addAction(NotificationCompat.Action action) {
        builder.addAction(action);
        return this;
    }

    public Notification build() {
        return builder.build();
    }
}
