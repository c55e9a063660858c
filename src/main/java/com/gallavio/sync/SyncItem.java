package com.gallavio.sync;

/**
 * An item exchanged in a sync. The key is the local id of the item (for an item just received,
 * the server's id until the source stores it); the state says what happened to it: 'N' new,
 * 'U' updated, 'D' deleted. The content is the item as it travels (a vCard for contacts). The
 * sync status is the outcome of applying the item locally: -1 not yet applied, 0 success, other
 * values an error.
 */
public class SyncItem {

    private String key;
    private String type;
    private char state;
    private String parent;
    private byte[] content;
    private int syncStatus = -1;

    public SyncItem(String key) {
        this(key, null, 'N', null);
    }

    public SyncItem(String key, String type, char state, String parent) {
        this.key = key;
        this.type = type;
        this.state = state;
        this.parent = parent;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public char getState() {
        return state;
    }

    public void setState(char state) {
        this.state = state;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    /**
     * The size of the item as sent.
     */
    public long getObjectSize() {
        return content == null ? 0 : content.length;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String toString() {
        return "SyncItem[key=" + key + ", state=" + state + "]";
    }
}
