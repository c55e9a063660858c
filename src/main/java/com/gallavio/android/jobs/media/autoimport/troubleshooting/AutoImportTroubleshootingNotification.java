/*
 * Lazily created singleton that subscribes to the model's trouble status stream and keeps one
 * system notification in line with it. Statuses still inside this class's one-day silent period
 * are dropped. The rest are mapped to an optional notification, which is then posted or cancelled
 * on the main thread. Tapping or swiping the notification sends a broadcast whose extras handle()
 * reads to save a dismissal time and, on tap, open the app. Each of init, handle's extras and the
 * dialog's dismissNotification calls lead to the same per-status timestamps in Configuration. init
 * must run before the other methods, because it sets the context they use.
 */
package com.gallavio.android.jobs.media.autoimport.troubleshooting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.v4.app.NotificationCompat;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.receivers.AutoImportTroubleshootingIntentReceiver;
import com.gallavio.android.receivers.StartApplicationIntentReceiver;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.MainScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.functional.Optional;
import com.gallavio.util.RXUtils;
import com.jazz.androidsync.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 *  This class is responsible for showing and dismissing a System Notification
 *  that suggests to the user some possible troubles
 *  that could be root of the slow-ness of AutoImport Job.
 *  It uses the data emitted by {@link AutoImportTroubleshootingModel#getTroubleShootingStatus()}
 *
 * <br>
 *     Call {@link #init(Context)} to start listening for troubles and showing Notifications.
 *     That will not happen if user has not logged in and if AutoImport feature is disabled.
 * <br>
 *
 */
public class AutoImportTroubleshootingNotification {

    /**
     * All statuses share this one ID, so a newer notification replaces the older one, and cancel
     * removes whichever is showing.
     */
    private static final int NOTIFICATION_ID = 9998777;
    private static final String CONF_KEY_LAST_DISMISSED_FORMAT =
            "AUTO_IMPORT_NOTIFICATION_LAST_DISMISSED_%s";
    /**
     * These extras are read back by handle(). A dismissal is recorded only when both the dismissed
     * flag and the status are present.
     */
    private static final String EXTRA_NOTIFICATION_DISMISSED = "EXTRA_NOTIFICATION_DISMISSED";
    private static final String EXTRA_TROUBLESHOOTING_STATUS = "EXTRA_TROUBLESHOOTING_STATUS";
    private static final String EXTRA_OPEN_APP = "EXTRA_OPEN_APP";
    private static final long SILENT_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * Holds the application context taken from init's argument. It stays null until init runs.
     */
    private Context appContext;

    private static AutoImportTroubleshootingNotification instance;

    public static AutoImportTroubleshootingNotification getInstance () {
        if (instance == null) {
            instance = new AutoImportTroubleshootingNotification();
        }
        return instance;
    }

    private AutoImportTroubleshootingNotification () {

    }

    /**
     * ALL_RIGHT also gets through if it is not silenced. It maps to an empty notification, and
     * that clears any notification that is showing.
     */
    public Disposable init (Context context) {
        appContext = context.getApplicationContext();
        return AutoImportTroubleshootingModel.getInstance()
                .getTroubleShootingStatus()
                .filter(this::notInSilentPeriod)
                .map(this::notification)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render, RXUtils.LOG_ERROR);
    }

    @MainThread
    public void handle (Intent intent) {
        // A null intent is ignored. A non-null intent is expected to carry extras, because
        // getExtras() is used without a null check.
        if (intent != null) {
            Bundle arguments = intent.getExtras();
            if (arguments.containsKey(EXTRA_NOTIFICATION_DISMISSED) &&
                    arguments.containsKey(EXTRA_TROUBLESHOOTING_STATUS)) {
                // The enum travels as a Serializable. The instanceof check skips any value that is
                // not a TroubleShootingStatus.
                Serializable status = arguments.getSerializable(EXTRA_TROUBLESHOOTING_STATUS);
                if (status instanceof TroubleShootingStatus) {
                    saveLastDismissed((TroubleShootingStatus) status);
                }
            }
            // Only the tap intent carries this extra, so only a tap opens the app. If the
            // PendingIntent has been cancelled, it is quietly skipped.
            if (arguments.containsKey(EXTRA_OPEN_APP)) {
                try {
                    createOpenAppIntent().send();
                } catch (PendingIntent.CanceledException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * This cancels the one shared notification whatever the status. It then starts the silent
     * period for the given status only.
     */
    public void dismissNotification (TroubleShootingStatus status) {
        NotificationManager notificationManager
                = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        saveLastDismissed(status);
    }
    private void saveLastDismissed (TroubleShootingStatus status) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.saveLongKey(String.format(CONF_KEY_LAST_DISMISSED_FORMAT, status.toString()),
                System.currentTimeMillis());
        configuration.save();
    }

    /**
     * Same one-day rule as the dialog's, but it uses this class's own keys. So dismissing the
     * notification does not silence the dialog, and the reverse holds too.
     */
    private boolean notInSilentPeriod (TroubleShootingStatus status) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        long lastDismissedTime = configuration.loadLongKey(
                String.format(CONF_KEY_LAST_DISMISSED_FORMAT, status.toString()), -1);
        if (lastDismissedTime > 0) {
            return lastDismissedTime + SILENT_PERIOD_MILLIS < System.currentTimeMillis();
        } else {
            return true;
        }
    }

    /**
     * Each trouble status maps to a built notification. ALL_RIGHT and any other value map to
     * empty.
     */
    private Optional<Notification> notification (TroubleShootingStatus status) {
        switch (status) {
            case BATTERY_SAVER_TROUBLE: return Optional.of(
                    batterySaverNotification(TroubleShootingStatus.BATTERY_SAVER_TROUBLE));
            case AUTO_IMPORT_TROUBLE: return Optional.of(
                    autoImportTroubleNotification(TroubleShootingStatus.AUTO_IMPORT_TROUBLE));
            case ALL_RIGHT:
            default:
                return Optional.empty();
        }
    }

    private void render (Optional<Notification> notification) {
        NotificationManager notificationManager
                = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Empty means cancel, so a move to ALL_RIGHT removes a notification posted earlier.
        if (notification.isPresent()) {
            notificationManager.notify(NOTIFICATION_ID, notification.get());
        } else {
            notificationManager.cancel(NOTIFICATION_ID);
        }

    }

    private Notification batterySaverNotification (TroubleShootingStatus status) {
        Localization localization = new AndroidLocalization(appContext);
        String title = localization
                .getLanguage("autoimport_troubleshooting_notification_battery_saver_title");
        String message = localization
                .getLanguage("autoimport_troubleshooting_notification_battery_saver_message");
        return builder()
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(createDismissAndOpenAppIntent(status))
                .setDeleteIntent(createDismissIntentFor(status))
                .build();
    }

    private Notification autoImportTroubleNotification (TroubleShootingStatus status) {
        Localization localization = new AndroidLocalization(appContext);
        String title = localization
                .getLanguage("autoimport_troubleshooting_notification_generic_title");
        String message = localization
                .getLanguage("autoimport_troubleshooting_notification_generic_message");
        return builder()
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(createDismissAndOpenAppIntent(status))
                .setDeleteIntent(createDismissIntentFor(status))
                .build();
    }

    /**
     * The channel ID comes from ChannelIdProvider for the auto import trouble channel. The accent
     * colour is set only on API 21 and up. Auto-cancel removes the notification when it is tapped.
     */
    private NotificationCompat.Builder builder () {
        ChannelIdProvider provider = ChannelIdProvider.from(appContext, new AndroidLocalization(appContext));
        String channelId = provider
                .getNotificationChannelId(ChannelIdProvider.Channel
                        .AUTO_IMPORT_TROUBLE_NOTIFICATION_CHANNEL);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = builder.setColor(appContext.getResources()
                    .getColor(R.color.notification_background_color));
        }
        return builder.setShowWhen(false)
                .setAutoCancel(true)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_logo_notify)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
    }

    private PendingIntent createOpenAppIntent () {
        Intent intent = StartApplicationIntentReceiver.getIntentBuilder()
                .withWidget(MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
                .build(appContext);

        // The request codes 1111, 2222 and 3333 differ on purpose. Extras do not count when
        // Android matches PendingIntents, so the two receiver intents below would otherwise share
        // one PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing match with the
        // latest status.
        return PendingIntent.getBroadcast(appContext, 1111, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This becomes the delete intent. Swiping the notification away records a dismissal without
     * opening the app.
     */
    private PendingIntent createDismissIntentFor (TroubleShootingStatus status) {
        Intent intent = new Intent(appContext, AutoImportTroubleshootingIntentReceiver.class);
        intent.putExtra(EXTRA_NOTIFICATION_DISMISSED, true);
        intent.putExtra(EXTRA_TROUBLESHOOTING_STATUS, status);
        return PendingIntent.getBroadcast(appContext, 2222, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This becomes the content intent. A tap both records a dismissal and makes handle() send the
     * open-app broadcast.
     */
    private PendingIntent createDismissAndOpenAppIntent (TroubleShootingStatus status) {
        Intent intent = new Intent(appContext, AutoImportTroubleshootingIntentReceiver.class);
        intent.putExtra(EXTRA_NOTIFICATION_DISMISSED, true);
        intent.putExtra(EXTRA_TROUBLESHOOTING_STATUS, status);
        intent.putExtra(EXTRA_OPEN_APP, true);
        return PendingIntent.getBroadcast(appContext, 3333, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
