package com.gallavio.sapisync;

import java.io.IOException;

/**
 * Thrown when the server refuses a SAPI call (HTTP 401 or 403). The reason tells a session that
 * can be renewed by a new login (UNKNOWN) from a disabled user (DISABLED_USER).
 */
public class NotAuthorizedCallException extends IOException {

    public enum NotAuthorizedReason {
        UNKNOWN,
        DISABLED_USER
    }

    private final NotAuthorizedReason reason;

    public NotAuthorizedCallException(NotAuthorizedReason reason) {
        super("Not authorized: " + reason);
        this.reason = reason;
    }

    public NotAuthorizedReason getReason() {
        return reason;
    }
}
