package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.widget.transfer.notification.DownloadTransferNotification;
import com.gallavio.client.ui.transfer.TransferViewIntent;
import com.gallavio.util.Log;

import java.io.Serializable;

/**
 * Forwards the view intent (play, pause, ...) of a button of the download notification to the
 * download notification, which feeds it to its view model.
 */
public class DownloadTransferViewIntentReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = "DownloadTransferViewIntentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable viewIntent = intent.getSerializableExtra(DownloadTransferNotification.EXTRA_VIEW_INTENT);
        if (viewIntent instanceof TransferViewIntent) {
            AppInitializer.i(context.getApplicationContext());
            DownloadTransferNotification.getInstance(context.getApplicationContext())
                    .sendTransferViewIntent((TransferViewIntent) viewIntent);
        } else {
            Log.error(TAG_LOG, "Missing transfer view intent: " + viewIntent);
        }
    }
}
