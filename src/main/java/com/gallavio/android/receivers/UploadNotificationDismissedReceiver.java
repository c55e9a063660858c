package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Records that the user swiped the upload notification away. The flag is kept until the
 * notification renders a running transfer again, which resets it.
 */
public class UploadNotificationDismissedReceiver extends BroadcastReceiver {

    private static volatile boolean transferNotificationDismissed = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        transferNotificationDismissed = true;
    }

    public static boolean isTransferNotificationDismissed() {
        return transferNotificationDismissed;
    }

    public static void resetDismissedTransferStatus() {
        transferNotificationDismissed = false;
    }
}
