package com.gallavio.util;

import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;

/**
 * Transformers that write the events of a stream to the log.
 */
public class RxLog {

    /**
     * Logs the items (at debug level) and the error of an observable.
     */
    public static <T> ObservableTransformer<T, T> log(final String tag) {
        return upstream -> upstream
                .doOnNext(item -> {
                    if (Log.isLoggable(Log.DEBUG)) {
                        Log.debug(tag, "onNext: " + item);
                    }
                })
                .doOnError(t -> Log.error(tag, "onError", t));
    }

    /**
     * Logs the error of an observable.
     */
    public static <T> ObservableTransformer<T, T> error(final String tag) {
        return upstream -> upstream.doOnError(t -> Log.error(tag, "onError", t));
    }

    /**
     * Logs the error of a single.
     */
    public static <T> SingleTransformer<T, T> singleError(final String tag) {
        return singleError(tag, "onError");
    }

    public static <T> SingleTransformer<T, T> singleError(final String tag, final String message) {
        return upstream -> upstream.doOnError(t -> Log.error(tag, message, t));
    }
}
