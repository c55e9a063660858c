package com.gallavio.util.smsbackup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The conversation threads of the telephony provider, asked through the provider's own uri.
 */
public class TelephonyThreadsCompat {

    private static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://mms-sms/threadID");

    /**
     * The id of the conversation with recipient, created by the provider when there is none yet.
     */
    public static long getOrCreateThreadId(Context context, String recipient) {
        Uri uri = THREAD_ID_CONTENT_URI.buildUpon().appendQueryParameter("recipient", recipient).build();
        Cursor cursor = context.getContentResolver().query(uri, new String[] { BaseColumns._ID }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
    }
}
