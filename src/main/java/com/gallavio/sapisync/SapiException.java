/*
 * Checked exception for a failed SAPI call, holding a string code next to the message and an
 * optional server cause. The constants name the codes for transport-level failures. The four
 * nested subclasses fix the code and message of common cases, so callers can catch a subtype or
 * compare getCode with a constant.
 */
package com.gallavio.sapisync;

/**
 * A SAPI call failed. The code is the server error code (e.g. "SUB-1002") or one derived from the
 * transport ("HTTP-401", "HTTP-402", "HTTP-403", "NO_CONNECTION", "UNKNOWN", ...).
 */
public class SapiException extends Exception {

    public static final String NO_CONNECTION = "NO_CONNECTION";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String CALL_NOT_SUPPORTED = "CALL_NOT_SUPPORTED";
    public static final String HTTP_400 = "HTTP-400";
    public static final String HTTP_401 = "HTTP-401";
    public static final String HTTP_402 = "HTTP-402";
    public static final String HTTP_403 = "HTTP-403";

    private final String code;
    /**
     * Stored as a plain string, apart from Throwable's own cause, which these constructors leave
     * unset.
     */
    private final String sapiCause;

    public SapiException(String code, String message) {
        this(code, message, null);
    }

    public SapiException(String code, String message, String cause) {
        super(message);
        this.code = code;
        this.sapiCause = cause;
    }

    public String getCode() {
        return code;
    }

    /**
     * The "cause" field of the server error, if any.
     */
    public String getSapiCause() {
        return sapiCause;
    }

    @Override
    public String toString() {
        // Shows the code and server cause, which getMessage alone leaves out.
        return "SapiException [code=" + code + ", message=" + getMessage() + ", cause=" + sapiCause + "]";
    }

    public static class NoConnection extends SapiException {
        public NoConnection() {
            super(NO_CONNECTION, "No connection");
        }
    }

    public static class Unknown extends SapiException {
        public Unknown() {
            super(UNKNOWN, "Unknown error");
        }
    }

    public static class CallNotSupported extends SapiException {
        public CallNotSupported() {
            super(CALL_NOT_SUPPORTED, "Call not supported by the server");
        }
    }

    /**
     * Uses HTTP_402, so getCode gives the same value here as for a base SapiException built with
     * that code.
     */
    public static class PaymentRequired extends SapiException {
        public PaymentRequired() {
            super(HTTP_402, "Payment required");
        }
    }
}
