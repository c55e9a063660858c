package com.firebase.jobdispatcher;

/**
 * Stand-in for firebase-jobdispatcher's Lifetime: whether a job survives a reboot. The values are
 * the ones the app also writes as bare numbers (setLifetime(1)).
 */
public final class Lifetime {

    public static final int UNTIL_NEXT_BOOT = 1;
    /** Persisted: the app needs RECEIVE_BOOT_COMPLETED for these. */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
