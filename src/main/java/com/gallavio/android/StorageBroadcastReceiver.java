package com.gallavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.platform.PlatformFactory;
import com.gallavio.util.Log;

/**
 * Receives the device storage low/ok broadcasts and lets the space saver show or hide its
 * notification.
 */
public class StorageBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = "StorageBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.info(TAG_LOG, "Received storage broadcast " + action);
        if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
            // Computing the freeable space queries every plugin: keep it off the main thread
            final PendingResult pendingResult = goAsync();
            new Thread(() -> {
                try {
                    PlatformFactory.getSpaceSaver().handleLowSpaceSignal();
                } finally {
                    pendingResult.finish();
                }
            }).start();
        } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(action)) {
            PlatformFactory.getSpaceSaver().handleOkSpaceSignal();
        }
    }
}
