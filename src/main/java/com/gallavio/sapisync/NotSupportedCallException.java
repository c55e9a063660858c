package com.gallavio.sapisync;

import java.io.IOException;

/**
 * Thrown when the server does not support a SAPI call (HTTP 404 or 501).
 */
public class NotSupportedCallException extends IOException {

    public NotSupportedCallException() {
        super("SAPI call not supported by the server");
    }
}
