package com.gallavio.util.rx;

import android.database.Cursor;

import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Tuple;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * Turns query results and cursors into observables: each row is emitted in order, and the
 * result or cursor is closed when the rows end, on error or when the subscriber disposes.
 */
public class RxCursors {

    public static Observable<Tuple> consume(QueryResult result) {
        return Observable.create(emitter -> {
            emitter.setCancellable(result::close);
            while (!emitter.isDisposed() && result.hasMoreElements()) {
                emitter.onNext(result.nextElement());
            }
            emitter.onComplete();
        });
    }

    /**
     * Emits mapper's value for each row; the mapper reads the cursor at its current row.
     */
    public static <T> Observable<T> consumeMap(Cursor cursor, Function<Cursor, T> mapper) {
        return Observable.create(emitter -> {
            emitter.setCancellable(cursor::close);
            while (!emitter.isDisposed() && cursor.moveToNext()) {
                emitter.onNext(mapper.apply(cursor));
            }
            emitter.onComplete();
        });
    }
}
