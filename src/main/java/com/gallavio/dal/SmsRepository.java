package com.gallavio.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Telephony.TextBasedSmsColumns;
import android.support.annotation.NonNull;

import com.gallavio.client.engine.Progress;
import com.gallavio.util.Log;
import com.gallavio.util.RxLog;
import com.gallavio.util.smsbackup.TelephonyThreadsCompat;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SmsRepository {
    private static final String TAG_LOG = SmsRepository.class.getSimpleName();
    private Context context;

    /**
     * The context supplies the content resolver used by every query, insert and delete.
     */
    public SmsRepository(Context context) {
        this.context = context;
    }

    /**
     * The provider is queried only on subscription, and a fresh list is built each time.
     */
    public Single<List<SMSEntry>> getMessages() {
        return Single.fromCallable(() -> fetchFromContentProvider())
                         .compose(RxLog.singleError(TAG_LOG))
                         .subscribeOn(Schedulers.io());
    }

    /**
     * A null cursor or one with no rows gives an empty list; otherwise each row becomes one
     * SMSEntry in provider order, and the cursor is closed after reading.
     */
    @NonNull
    private List<SMSEntry> fetchFromContentProvider() {
        List<SMSEntry> entries = new ArrayList<>();
        Cursor         cursor  =
                          context.getContentResolver().query(Uri.parse("content://sms/"),
                                                             null,
                                                             null,
                                                             null,
                                                             null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                entries.add(retrieveFromCursor(cursor));
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return entries;
    }

    /**
     * No selection is passed, so every message in the provider is removed.
     */
    public Completable deleteMessages() {
        return Completable.fromRunnable(() -> context.getContentResolver()
                                                     .delete(Uri.parse("content://sms/"), null, null))
                          .subscribeOn(Schedulers.io());
    }

    /**
     * Existing messages are deleted before any insertion starts, then entries are inserted oldest
     * first. scan emits its seed before any entry, so subscribers see Progress(0, n) and then one
     * Progress per stored message; three entries give 0/3, 1/3, 2/3 and 3/3. The thread date
     * repair runs only after every insert has finished.
     */
    public Observable<Progress> setMessages(List<SMSEntry> smsEntries) {
        return deleteMessages().andThen(Observable.fromIterable(smsEntries))
                               .sorted(SMSEntryComparator.INSTANCE)
                               .doOnNext(entry -> storeMessageToContentProvider(entry))
                               .scan(new Progress(0, smsEntries.size()),
                                     (progress, entry) -> new Progress(progress.getPartialSize() + 1,
                                                                       progress.getTotalSize()))
                               .doOnComplete(() -> updateConversationsTimestamps())
                               .compose(RxLog.error(TAG_LOG))
                               .subscribeOn(Schedulers.io());
    }

    /**
     * A null uri from insert is not treated as an error; the remaining entries are still stored.
     */
    private void storeMessageToContentProvider(SMSEntry smsEntry) {
        ContentValues contentValues = convertToContentValues(smsEntry);
        Uri            insert =
                          context.getContentResolver().insert(Uri.parse("content://sms/"), contentValues);

        if (insert != null) {
            Log.debug(TAG_LOG, "Stored message with uri: " + insert);
        }
    }


    /**
     *  Android doesn't update the conversations timestamp when adding older messages,
     *  so this could cause the conversations to move to the very bottom of the threads view.
     *  To avoid that, its necessary to add an extra message to the conversation, this could be any message
     *  in that conversation.
     *  This quick and dirty hack just adds the last message of each conversation, in order to update the
     *  thread date, and remove it after the thread date was updated.
     */
    private void updateConversationsTimestamps() {
        List<SMSEntry> messages     = fetchFromContentProvider();
        HashMap<String, SMSEntry>    lastMessages = new HashMap<>();
        // Only a newer message of the same thread replaces the stored one, leaving the most
        // recent entry per thread.
        for (SMSEntry message : messages) {
            SMSEntry current = lastMessages.get(message.threadId);
            // On equal dates the message met first stays, since the test is strictly greater.
            if (current == null || message.date > current.date) {
                lastMessages.put(message.threadId, message);
            }
        }

        // Each thread's newest message is inserted and then deleted once, so the final message set
        // matches what was there before this step. A failed insert leaves nothing to delete.
        for (String threadId : lastMessages.keySet()) {
            ContentValues contentValues = convertToContentValues(lastMessages.get(threadId));
            // Insert the last message again to force update the conversation timestamp
            Uri            insert =
                              context.getContentResolver().insert(Uri.parse("content://sms/"), contentValues);
            if (insert != null) {
                // Remove the last message just added to the conversation.
                Log.debug(TAG_LOG, "Deleting useless message message: " + insert);
                context.getContentResolver().delete(insert, null, null);
            }
        }
    }

    /**
     * The thread id is not copied from the entry; it is looked up or created from the address, so
     * restored messages join threads by address on this device. The read and seen flags are stored
     * as 1 or 0.
     */
    private ContentValues convertToContentValues(SMSEntry smsEntry) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TextBasedSmsColumns.TYPE,
                          smsEntry.type);
        contentValues.put(TextBasedSmsColumns.THREAD_ID,
                          TelephonyThreadsCompat.getOrCreateThreadId(context, smsEntry.address));
        contentValues.put(TextBasedSmsColumns.ADDRESS, smsEntry.address);
        contentValues.put(TextBasedSmsColumns.DATE, smsEntry.date);
        contentValues.put(TextBasedSmsColumns.DATE_SENT, smsEntry.dateSent);
        contentValues.put(TextBasedSmsColumns.READ, smsEntry.read ? 1 : 0);
        contentValues.put(TextBasedSmsColumns.SEEN, smsEntry.seen ? 1 : 0);
        contentValues.put(TextBasedSmsColumns.STATUS, smsEntry.status);
        contentValues.put(TextBasedSmsColumns.SUBJECT, smsEntry.subject);
        contentValues.put(TextBasedSmsColumns.BODY, smsEntry.body);
        contentValues.put(TextBasedSmsColumns.PROTOCOL, smsEntry.protocol);
        contentValues.put(TextBasedSmsColumns.SERVICE_CENTER, smsEntry.serviceCenter);
        contentValues.put(TextBasedSmsColumns.TYPE, smsEntry.type);

        return contentValues;
    }

    /**
     * Maps one cursor row to an SMSEntry, looking up each column index by name; any nonzero read
     * or seen value becomes true.
     */
    private SMSEntry retrieveFromCursor(Cursor cursor) {
        SMSEntry smsEntry = new SMSEntry();
        smsEntry.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        smsEntry.type = cursor.getInt(cursor.getColumnIndex(TextBasedSmsColumns.TYPE));
        smsEntry.threadId = cursor.getString(cursor.getColumnIndex(TextBasedSmsColumns.THREAD_ID));
        smsEntry.address = cursor.getString(cursor.getColumnIndex(TextBasedSmsColumns.ADDRESS));
        smsEntry.date = cursor.getLong(cursor.getColumnIndex(TextBasedSmsColumns.DATE));
        smsEntry.dateSent = cursor.getLong(cursor.getColumnIndex(TextBasedSmsColumns.DATE_SENT));
        smsEntry.read = (cursor.getInt(cursor.getColumnIndex(TextBasedSmsColumns.READ)) != 0) ? true : false;
        smsEntry.seen = (cursor.getInt(cursor.getColumnIndex(TextBasedSmsColumns.SEEN)) != 0) ? true : false;
        smsEntry.status = cursor.getInt(cursor.getColumnIndex(TextBasedSmsColumns.STATUS));
        smsEntry.subject = cursor.getString(cursor.getColumnIndex(TextBasedSmsColumns.SUBJECT));
        smsEntry.body = cursor.getString(cursor.getColumnIndex(TextBasedSmsColumns.BODY));
        smsEntry.protocol = cursor.getInt(cursor.getColumnIndex(TextBasedSmsColumns.PROTOCOL));
        smsEntry.serviceCenter =
            cursor.getString(cursor.getColumnIndex(TextBasedSmsColumns.SERVICE_CENTER));

        return smsEntry;
    }

    /**
     * Orders entries by ascending date; a null entry compares as date 0, which places it before
     * dated entries.
     */
    private static class SMSEntryComparator implements Comparator<SMSEntry> {
        public static SMSEntryComparator INSTANCE = new SMSEntryComparator();

        @Override
        public int compare(SMSEntry o1, SMSEntry o2) {
            return Long.valueOf(o1 != null ? o1.date : 0L)
                       .compareTo(o2 != null ? o2.date : 0L);
        }
    }


}
