package com.gallavio.util;

import java.util.HashSet;
import java.util.Set;

public class SetUtils {

    /** The elements of a that are not in b. */
    public static <T> Set<T> subtraction(Set<T> a, Set<T> b) {
        Set<T> r = new HashSet<T>(a);
        r.removeAll(b);
        return r;
    }

    /** The elements of a that are also in b, as a holds them. */
    public static <T> Set<T> intersection(Set<T> a, Set<T> b) {
        Set<T> r = new HashSet<T>(a);
        r.retainAll(b);
        return r;
    }
}
