package com.gallavio.platform;

import java.io.IOException;

/**
 * Thrown when a connection is opened while data connections under roaming are not allowed.
 */
public class HttpConnectionForbiddenWhileRoamingException extends IOException {

    public HttpConnectionForbiddenWhileRoamingException() {
        super("Connection forbidden while roaming");
    }
}
