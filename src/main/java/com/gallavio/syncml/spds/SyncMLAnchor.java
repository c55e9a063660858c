package com.gallavio.syncml.spds;

import com.gallavio.sync.SyncAnchor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The SyncML anchors of a source: last is the anchor of the last successful sync (0 = never
 * synced, the next sync is a slow sync), next the one of the sync in progress, which becomes
 * last when it ends well.
 */
public class SyncMLAnchor implements SyncAnchor {

    private long last = 0;
    private long next = 0;

    public long getLast() {
        return last;
    }

    public void setLast(long last) {
        this.last = last;
    }

    public long getNext() {
        return next;
    }

    public void setNext(long next) {
        this.next = next;
    }

    public void reset() {
        last = 0;
        next = 0;
    }

    public void serialize(DataOutputStream out) throws IOException {
        out.writeLong(last);
        out.writeLong(next);
    }

    public void deserialize(DataInputStream in) throws IOException {
        last = in.readLong();
        next = in.readLong();
    }

    public String toString() {
        return "SyncMLAnchor{last=" + last + ", next=" + next + "}";
    }
}
