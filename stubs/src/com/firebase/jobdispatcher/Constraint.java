package com.firebase.jobdispatcher;

/**
 * Stand-in for firebase-jobdispatcher's Constraint: the conditions a job waits for. The values are
 * the ones the app also writes as bare numbers (addConstraint(2)).
 */
public final class Constraint {

    public static final int ON_UNMETERED_NETWORK = 1;
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
