package com.gallavio.util;

import java.util.concurrent.Callable;

public class JavaUtils {

    /**
     * The supplied value, or defaultValue if it is null or the supplier throws.
     */
    public static <T> T supplyOrDefault(Callable<T> supplier, T defaultValue) {
        try {
            T value = supplier.call();
            return value != null ? value : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
