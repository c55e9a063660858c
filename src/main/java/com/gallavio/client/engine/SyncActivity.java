package com.gallavio.client.engine;

/**
 * The changes of one kind (add, delete, update) of one source in a refresh: how many were sent
 * and how many received.
 */
public class SyncActivity {

    private final String activityType;
    private final String source;
    private final int sent;
    private final int received;

    public SyncActivity(String activityType, String source, int sent, int received) {
        this.activityType = activityType;
        this.source = source;
        this.sent = sent;
        this.received = received;
    }

    public String getActivityType() {
        return activityType;
    }

    public String getSource() {
        return source;
    }

    public int getSent() {
        return sent;
    }

    public int getReceived() {
        return received;
    }
}
