package com.gallavio.sync;

/**
 * A sync failure with its code: 5 cancelled, 400 generic error, 401 not authorized, 406 no
 * connection, and the others the sources and managers use.
 */
public class SyncException extends RuntimeException {

    private final int code;

    public SyncException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String toString() {
        return "SyncException " + code + ": " + getMessage();
    }
}
