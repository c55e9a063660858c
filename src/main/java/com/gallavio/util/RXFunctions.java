/*
 * Turns a ten-argument function into the Object[] function that Rx combineLatest calls with the
 * latest values, casting each element to the type of its position.
 */
package com.gallavio.util;

import io.reactivex.functions.Function;

/**
 * Adapters from functions of many arguments to the array combiner of Rx combineLatest.
 */
public class RXFunctions {

    public interface Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10) throws Exception;
    }

    @SuppressWarnings("unchecked")
    public static <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> Function<Object[], R> toFunction(
            final Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> f) {
        return a -> {
            // A wrong array length fails at once. The casts are unchecked, so a wrong element type
            // shows up only where that value is later used.
            if (a.length != 10) {
                throw new IllegalArgumentException("Array of size 10 expected but got " + a.length);
            }
            return f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6],
                    (T8) a[7], (T9) a[8], (T10) a[9]);
        };
    }
}
