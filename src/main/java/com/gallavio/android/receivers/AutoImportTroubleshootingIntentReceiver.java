package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.jobs.media.autoimport.troubleshooting.AutoImportTroubleshootingNotification;

/**
 * Receives the content and delete intents of the auto import troubleshooting notification and
 * hands them to the notification, which records the dismissal and opens the app when asked.
 */
public class AutoImportTroubleshootingIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The notification keeps the application context it got during the app init
        AppInitializer.i(context.getApplicationContext());
        AutoImportTroubleshootingNotification.getInstance().handle(intent);
    }
}
