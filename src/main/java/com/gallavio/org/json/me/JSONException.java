package com.gallavio.org.json.me;

/**
 * Thrown when a JSON text cannot be parsed or a value is missing or of the wrong type.
 */
public class JSONException extends Exception {

    private Throwable cause;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable t) {
        super(t.getMessage());
        this.cause = t;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
