package com.gallavio.util;

import com.gallavio.functional.Supplier;

import java.util.HashMap;

/**
 * A map that gives a default value, from its supplier, for a key it does not hold.
 */
public class DefaultMap<K, V> extends HashMap<K, V> {

    private final Supplier<V> defaultSupplier;

    public DefaultMap(Supplier<V> defaultSupplier) {
        this.defaultSupplier = defaultSupplier;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        if (!containsKey(key)) {
            return defaultSupplier.get();
        }
        return super.get(key);
    }
}
