package com.gallavio.sapisync;

import java.io.IOException;

/**
 * Thrown when the server answers a SAPI call with HTTP 402.
 */
public class PaymentRequiredException extends IOException {

    public PaymentRequiredException() {
        super("Payment required");
    }
}
