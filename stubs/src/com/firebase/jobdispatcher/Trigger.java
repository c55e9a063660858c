package com.firebase.jobdispatcher;

import java.util.List;

/**
 * Stand-in for firebase-jobdispatcher's Trigger: the factory of job triggers.
 */
public final class Trigger extends JobTrigger {

    /** Runs as soon as the job's constraints are met. */
    public static final Trigger NOW = new Trigger(0, 0, null);

    private Trigger(int windowStart, int windowEnd, List<ObservedUri> uris) {
        super(windowStart, windowEnd, uris);
    }

    /** Runs between windowStart and windowEnd seconds from now (each period, for a recurring job). */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd, null);
    }

    /** Runs when content under one of the Uris changes. */
    public static Trigger contentUriTrigger(List<ObservedUri> uris) {
        return new Trigger(0, 0, uris);
    }
}
