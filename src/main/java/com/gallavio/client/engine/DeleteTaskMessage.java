package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

import java.util.Vector;

/**
 * The end of a delete of items on the server: code 1 success, 2 failure (with its error code).
 */
public class DeleteTaskMessage extends BusMessage {

    private final int code;
    private Vector<Long> ids;
    private int errorCode;

    public DeleteTaskMessage(int code) {
        this.code = code;
    }

    public void setIds(Vector<Long> ids) {
        this.ids = ids;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
