/*
 * Stand-in for the Gallavio server: a SAPI error, answered as {"error":{"code","message"}}
 * with HTTP 200, or with the given HTTP status (401, 402, 403, 404, 304...).
 */
package com.gallavio.stubserver;

class ApiError extends Exception {
    final int status;
    final String code;

    ApiError(String code, String message) {
        this(200, code, message);
    }

    ApiError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    static ApiError http(int status, String message) {
        return new ApiError(status, "HTTP-" + status, message);
    }
}
