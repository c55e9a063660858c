package com.gallavio.sync;

/**
 * A failure on a single item: the sync goes on with the other items.
 */
public class NonBlockingSyncException extends SyncException {

    public NonBlockingSyncException(int code, String message) {
        super(code, message);
    }
}
