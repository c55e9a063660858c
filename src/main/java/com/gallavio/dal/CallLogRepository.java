/*
 * Reads and replaces the device call log through the Android ContentResolver, wrapping each
 * operation in an RxJava source on the io scheduler. getCallLogEntries copies every row into
 * CallLogEntry objects. setCallLogEntries first wipes the whole log, then inserts the given
 * entries one by one and emits a Progress after each. Reading and writing use the same five
 * columns: number, date, duration, type and new.
 */
package com.gallavio.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.support.annotation.NonNull;

import com.gallavio.client.engine.Progress;
import com.gallavio.util.Log;
import com.gallavio.util.RxLog;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class CallLogRepository {

    private static final String TAG_LOG = CallLog.class.getSimpleName();
    private Context context;

    public CallLogRepository(Context context) {
        this.context = context;
    }

    public Single<List<CallLogEntry>> getCallLogEntries() {
        return Single.fromCallable(() -> fetchFromContentProvider())
            .compose(RxLog.singleError(TAG_LOG))
            .subscribeOn(Schedulers.io());
    }

    /**
     * Order matters: deletion completes before any insert, so the log ends up holding exactly the
     * given list, not a merge with old rows. scan emits the seed Progress(0, n) first and then one
     * per stored entry; for three entries it emits 0/3, 1/3, 2/3 and 3/3. An empty list deletes
     * everything and emits only 0/0.
     */
    public Observable<Progress> setCallLogEntries(List<CallLogEntry> callLogEntries) {

        return deleteCallLogEntries()
                .andThen(Observable.fromIterable(callLogEntries))
                .doOnNext(calllog -> storeCallLogEntryToContentProvider(calllog))
                .compose(RxLog.log(TAG_LOG))
                .scan(new Progress(0, callLogEntries.size()),
                    (Progress p, CallLogEntry calllog) -> new Progress(p.getPartialSize() + 1, p.getTotalSize()));
    }

    public Completable deleteCallLogEntries() {
        return Completable.fromRunnable(() -> {
            // Null selection and arguments match every row, so the entire call log is deleted.
            context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
        }).subscribeOn(Schedulers.io());
    }

    private void storeCallLogEntryToContentProvider(CallLogEntry entry) {
        ContentValues contentValues = convertToContentValues(entry);
        Uri uri = context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, contentValues);
        // insert returns null when the provider stored no row; that case is not logged and does
        // not stop the remaining inserts.
        if (uri != null) {
            Log.debug(TAG_LOG, () -> "Stored call log entry with uri: " + uri);
        }
    }

    @NonNull
    private List<CallLogEntry> fetchFromContentProvider() {
        List<CallLogEntry> callLogEntries = new ArrayList<>();
        Cursor managedCursor = context.getContentResolver().
                query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        // moveToFirst returns false for an empty result, so no rows are read and an empty list is
        // returned; a null cursor is handled the same way.
        if (managedCursor!=null && managedCursor.moveToFirst()){
            do {
                callLogEntries.add(retrieveFromCursor(managedCursor));
            } while (managedCursor.moveToNext());
        }
        if (managedCursor != null) {
            managedCursor.close();
        }
        return callLogEntries;
    }

    /**
     * Copies fields from the cursor's current row only; the loop in fetchFromContentProvider
     * advances the cursor.
     */
    private CallLogEntry retrieveFromCursor(Cursor managedCursor) {
        CallLogEntry entry = new CallLogEntry();
        entry.number = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));
        entry.date = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DATE));
        entry.duration = managedCursor.getLong(managedCursor.getColumnIndex(CallLog.Calls.DURATION));
        entry.type = managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.TYPE));
        entry.newEntry =  managedCursor.getInt(managedCursor.getColumnIndex(CallLog.Calls.NEW));
        return entry;
    }

    private ContentValues convertToContentValues(CallLogEntry entry) {
        ContentValues contentValues = new ContentValues();
        // Keys mirror those read in retrieveFromCursor, so an entry fetched and then stored again
        // keeps the same five values.
        contentValues.put(CallLog.Calls.NUMBER, entry.number);
        contentValues.put(CallLog.Calls.DATE, entry.date);
        contentValues.put(CallLog.Calls.DURATION, entry.duration);
        contentValues.put(CallLog.Calls.TYPE, entry.type);
        contentValues.put(CallLog.Calls.NEW, entry.newEntry);
        return contentValues;
    }
}
