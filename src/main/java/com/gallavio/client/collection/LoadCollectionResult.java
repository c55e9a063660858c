package com.gallavio.client.collection;

/**
 * The outcome of Collection.load: Success, or Error with the localization key of the message to
 * show.
 */
public class LoadCollectionResult {

    public enum Status {
        Success,
        Error
    }

    private final Status status;

    private final String messageKey;

    public LoadCollectionResult() {
        this(Status.Success, null);
    }

    public LoadCollectionResult(Status status, String messageKey) {
        this.status = status;
        this.messageKey = messageKey;
    }
}
