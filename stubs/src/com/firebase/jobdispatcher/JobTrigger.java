package com.firebase.jobdispatcher;

import java.util.List;

/**
 * Stand-in for firebase-jobdispatcher's JobTrigger: when a job may run, either in a window of
 * seconds after scheduling or when one of the observed Uris changes. Made by {@link Trigger}.
 */
public class JobTrigger {

    final int windowStart;
    final int windowEnd;
    /** Null for a window trigger. */
    final List<ObservedUri> uris;

    JobTrigger(int windowStart, int windowEnd, List<ObservedUri> uris) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
        this.uris = uris;
    }
}
