package com.gallavio.util;

import com.gallavio.storage.Tuple;

/**
 * Reads the sync flags of a metadata row: a flag is set when its column holds 1.
 */
public class TupleUtils {

    /** The row's metadata changed locally and is not yet on the server. */
    public static boolean isDirty(Tuple tuple) {
        return isSet(tuple, "dirty");
    }

    /** The row's content (the file itself) changed locally and is not yet on the server. */
    public static boolean isDirtyContent(Tuple tuple) {
        return isSet(tuple, "dirty_content");
    }

    public static boolean isDeleted(Tuple tuple) {
        return isSet(tuple, "deleted");
    }

    private static boolean isSet(Tuple tuple, String column) {
        Long value = tuple.getLongFieldOrDefault(tuple.getColIndexOrThrow(column), 0L);
        return value != null && value == 1L;
    }
}
