package com.gallavio.android;

/**
 * Lock that lets only one sync run at a time in the app.
 */
public class SyncLock {

    private boolean locked = false;

    /**
     * @return true if the lock was free and is now taken
     */
    public synchronized boolean acquire() {
        if (locked) {
            return false;
        }
        locked = true;
        return true;
    }

    public synchronized void release() {
        locked = false;
    }

    public synchronized boolean isLocked() {
        return locked;
    }
}
