package com.gallavio.client.engine;

import com.gallavio.util.bus.BusMessage;

/**
 * Sent when the import of an external service starts or ends, for one SAPI media type.
 */
public class ServiceImportStatusChangedMessage extends BusMessage {

    private final String mediaType;

    public ServiceImportStatusChangedMessage(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaType() {
        return mediaType;
    }
}
