package com.gallavio.util;

import com.gallavio.functional.Supplier;

public class JavaUtils {

    /**
     * The supplied value, or defaultValue if it is null or the supplier throws.
     */
    public static <T> T supplyOrDefault(Supplier<T> supplier, T defaultValue) {
        try {
            T value = supplier.get();
            return value != null ? value : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
