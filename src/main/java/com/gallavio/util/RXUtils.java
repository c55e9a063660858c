package com.gallavio.util;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

/**
 * Shared Rx callbacks.
 */
public class RXUtils {

    private static final String TAG_LOG = RXUtils.class.getSimpleName();

    /** Logs the error of a stream. */
    public static final Consumer<Throwable> LOG_ERROR = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable t) {
            Log.error(TAG_LOG, "Error in reactive stream", t);
        }
    };

    /** Drops the error of a stream. */
    public static final Consumer<Throwable> IGNORE_ERROR = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable t) {
        }
    };

    /** Does nothing with the value. */
    public static final Action DO_NOTHING = new Action() {
        @Override
        public void run() {
        }
    };

    /** Lets through only true values. */
    public static final Predicate<Boolean> FILTER_TRUE = new Predicate<Boolean>() {
        @Override
        public boolean test(Boolean b) {
            return b != null && b;
        }
    };

    /** Does nothing on completion. */
    public static final Action NO_ACTION = new Action() {
        @Override
        public void run() {
        }
    };

    /**
     * For each value after the first: true when it is greater than the one before, else false.
     */
    public static <T extends Comparable<T>> Observable<Boolean> isIncreasing(Observable<T> values) {
        return values.buffer(2, 1)
                .filter(pair -> pair.size() == 2)
                .map(pair -> pair.get(1).compareTo(pair.get(0)) > 0);
    }

    /**
     * Disposes d if it is set and not yet disposed.
     */
    public static void dispose(Disposable d) {
        if (d != null && !d.isDisposed()) {
            d.dispose();
        }
    }
}
