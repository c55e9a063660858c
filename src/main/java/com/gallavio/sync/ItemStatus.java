package com.gallavio.sync;

/**
 * The server's answer for an item the client sent: the item key and the status code (SyncML
 * 2xx codes mean success).
 */
public class ItemStatus {

    private final String key;
    private final int status;

    public ItemStatus(String key, int status) {
        this.key = key;
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    public int getStatus() {
        return status;
    }
}
