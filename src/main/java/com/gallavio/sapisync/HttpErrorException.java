package com.gallavio.sapisync;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Thrown for an HTTP status that has no dedicated exception. It carries the status code and, when
 * available, the response headers.
 */
public class HttpErrorException extends IOException {

    private final int code;
    private final Map<String, List<String>> headers;

    public HttpErrorException(int code) {
        this(code, null);
    }

    public HttpErrorException(int code, Map<String, List<String>> headers) {
        super("HTTP error " + code);
        this.code = code;
        this.headers = headers;
    }

    public int getCode() {
        return code;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
