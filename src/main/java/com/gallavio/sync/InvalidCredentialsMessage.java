package com.gallavio.sync;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent on the bus when the server refuses the user's credentials; the error is the HTTP code
 * (401, 403) that told so.
 */
public class InvalidCredentialsMessage extends BusMessage {

    private final int error;

    public InvalidCredentialsMessage(int error) {
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
