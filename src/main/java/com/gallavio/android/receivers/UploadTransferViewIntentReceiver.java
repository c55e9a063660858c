package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.widget.transfer.notification.UploadTransferNotification;
import com.gallavio.client.ui.transfer.TransferViewIntent;
import com.gallavio.util.Log;

import java.io.Serializable;

/**
 * Forwards the view intent (play, pause, ...) of a button of the upload notification to the
 * upload notification, which feeds it to its view model.
 */
public class UploadTransferViewIntentReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = "UploadTransferViewIntentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable viewIntent = intent.getSerializableExtra(UploadTransferNotification.EXTRA_VIEW_INTENT);
        if (viewIntent instanceof TransferViewIntent) {
            AppInitializer.i(context.getApplicationContext());
            UploadTransferNotification.getInstance(context.getApplicationContext())
                    .sendTransferViewIntent((TransferViewIntent) viewIntent);
        } else {
            Log.error(TAG_LOG, "Missing transfer view intent: " + viewIntent);
        }
    }
}
