package com.gallavio.util;

import com.gallavio.functional.Optional;
import com.gallavio.functional.Supplier;

public class OptionalUtils {

    /**
     * The supplied value; empty if it is null or a NullPointerException is thrown on the way.
     */
    public static <T> Optional<T> fromNPESupplier(Supplier<T> supplier) {
        try {
            return Optional.ofNullable(supplier.get());
        } catch (NullPointerException e) {
            return Optional.empty();
        }
    }
}
