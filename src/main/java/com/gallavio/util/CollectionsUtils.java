/*
 * Null-safe emptiness test: a null collection counts as empty.
 */
package com.gallavio.util;

import java.util.Collection;

public class CollectionsUtils {

    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
